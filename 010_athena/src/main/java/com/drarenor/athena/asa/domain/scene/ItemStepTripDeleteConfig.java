/*
 * Settings for a tripdelete step; unlike the trip-card config, it names its input as an element
 * string rather than an Input object.
 */
package com.drarenor.athena.asa.domain.scene;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ItemStepTripDeleteConfig extends ItemStepCommonConfig {
    private String outputElement;
    private String title;
    private List<ItemStepIdentity> identities;
    private String inputElement;

    private Map<String, MultiLanguageDTO> lang;
}
