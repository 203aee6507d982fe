/*
 * Holds the settings of an openApi platform step: caller identities, the output element name and
 * the API configuration.
 */
package com.drarenor.athena.asa.domain.scene;

import java.util.List;

import lombok.Data;

@Data
public class ItemStepOpenApiConfig extends ItemStepCommonConfig {

    private List<ItemStepIdentity> identities;
    private String outputElement;
    private OpenApiConfig apiconfig;

}
