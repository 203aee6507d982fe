/*
 * Pairs an http-interface step's ability code with a config typed only as the base ItemStepConfig.
 */
package com.drarenor.athena.asa.domain.scene;

import lombok.Data;

/**
 * New invocation (http-interface)
 */
@Data
public class ItemStepPrivateInterface extends ItemStep {

    private String abilityCode;
    private ItemStepConfig config;

}
