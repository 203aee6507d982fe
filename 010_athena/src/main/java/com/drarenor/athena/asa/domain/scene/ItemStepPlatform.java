/*
 * Models a platform step whose config is read by Jackson into a concrete config class picked by
 * the step's abilityCode. abilityCode sits beside config in the same JSON object as an external
 * type id, and it is still filled in on the object after reading, so code can switch on it without
 * inspecting the config's class.
 */
package com.drarenor.athena.asa.domain.scene;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;

@Data
public class ItemStepPlatform extends ItemStep {

    private String abilityCode;

    /**
     * An abilityCode missing from the list below has no mapped subtype, so Jackson cannot build
     * config for that step.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "abilityCode",
            visible = true  // Ensure this property is visible during deserialization
    )
    @JsonSubTypes({
            // collect and textCollect both map to ItemStepCollectConfig, so a step with
            // abilityCode "textCollect" gets the same config shape as a collect step.
            @JsonSubTypes.Type(value = ItemStepCollectConfig.class, name = "collect"),
            @JsonSubTypes.Type(value = ItemStepConsultConfig.class, name = "consult"),
            @JsonSubTypes.Type(value = ItemStepCollectOperationConfig.class, name = "collectOperation"),
            @JsonSubTypes.Type(value = ItemStepNotificationConfig.class, name = "notification"),
            @JsonSubTypes.Type(value = ItemStepOcrBillConfig.class, name = "ocrBill"),
            @JsonSubTypes.Type(value = ItemStepOcrCardConfig.class, name = "ocrCard"),
            @JsonSubTypes.Type(value = ItemStepMinutesConfig.class, name = "minutes"),
            @JsonSubTypes.Type(value = ItemStepOpenApiConfig.class, name = "openApi"),
            @JsonSubTypes.Type(value = ItemStepTripCardConfig.class, name = "tripGenerate"),
            @JsonSubTypes.Type(value = ItemStepFormConfig.class, name = "generalform"),
            @JsonSubTypes.Type(value = ItemStepTripSearchConfig.class, name = "tripsearch"),
            @JsonSubTypes.Type(value = ItemStepTripUpdateConfig.class, name = "tripupdate"),
            @JsonSubTypes.Type(value = ItemStepTripDeleteConfig.class, name = "tripdelete"),
            @JsonSubTypes.Type(value = ItemStepLargeModelConfig.class, name = "largemodel"),
            @JsonSubTypes.Type(value = ItemStepCollectConfig.class, name = "textCollect")
    })
    private ItemStepConfig config;

}
