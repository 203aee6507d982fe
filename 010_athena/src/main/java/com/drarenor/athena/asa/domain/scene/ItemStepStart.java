/*
 * Describes the start step, whose config is always an ItemStepStartConfig rather than chosen by
 * ability code.
 */
package com.drarenor.athena.asa.domain.scene;

import lombok.Data;

@Data
public class ItemStepStart extends ItemStep {

    private String abilityCode;
    private ItemStepStartConfig config;

}
