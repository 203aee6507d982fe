/*
 * Settings for the LargeModel step: output element, performers, the model configuration and
 * per-language texts, on top of ItemStepCommonConfig.
 */
package com.drarenor.athena.asa.domain.scene;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ItemStepLargeModelConfig extends ItemStepCommonConfig{
    private String outputElement;
    private List<ItemStepIdentity> identities;
    private Modelconfig modelconfig;
    private Map<String, MultiLanguageDTO> lang;

}
