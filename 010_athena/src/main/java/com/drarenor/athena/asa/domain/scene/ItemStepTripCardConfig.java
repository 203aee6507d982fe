/*
 * Settings for a tripGenerate step: a title, caller identities, an Input object, localized texts
 * keyed by string, and the element that receives the output.
 */
package com.drarenor.athena.asa.domain.scene;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ItemStepTripCardConfig extends ItemStepCommonConfig {
       private String outputElement;
       private String title;
       private List<ItemStepIdentity> identities;
       private Input input;

       private Map<String, MultiLanguageDTO> lang;
}
