/*
 * Minutes step settings: output element, title, performers, a string-to-string map of personnel
 * sources and per-language texts, extending ItemStepCommonConfig.
 */
package com.drarenor.athena.asa.domain.scene;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ItemStepMinutesConfig extends ItemStepCommonConfig{
    private String outputElement;
    private String title;
    private List<ItemStepIdentity> identities;
    private Map<String, String> personnelSource;
    private Map<String, MultiLanguageDTO> lang;
}
