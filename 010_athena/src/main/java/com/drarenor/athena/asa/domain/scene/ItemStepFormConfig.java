/*
 * Form step settings: output element, untranslated title, performers, per-language texts and the
 * task code the form needs.
 */
package com.drarenor.athena.asa.domain.scene;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Generated equals and hashCode skip fields inherited from ItemStepConfig.
 */
@Data
public class ItemStepFormConfig extends ItemStepConfig {

    private String outputElement;

    /**
     * 表單結點的標題 (標題免多語言，直接讀此欄位)
     */
    private String title;

    /**
     * 人員相關資訊
     */
    private List<ItemStepIdentity> identities;

    /**
     * 表單結點的多語言相關資訊(表單標題&各欄位)
     */
    private Map<String, MultiLanguageDTO> lang;

    /**
     * 對接表單所需之參數
     */
    private String taskCode;

}
