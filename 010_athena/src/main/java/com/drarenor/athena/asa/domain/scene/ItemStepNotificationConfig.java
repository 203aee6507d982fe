/*
 * Notification step settings: untranslated title, performers, a confirmation flag and per-language
 * texts.
 */
package com.drarenor.athena.asa.domain.scene;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Being a boxed Boolean, needConfirm may be null, and Lombok names its getter getNeedConfirm.
 */
@Data
public class ItemStepNotificationConfig extends ItemStepCommonConfig {

    /**
     * 通知結點的標題 (標題免多語言，直接讀此欄位)
     */
    private String title;

    /**
     * 人員相關資訊
     */
    private List<ItemStepIdentity> identities;

    /**
     * 是否為會簽
     */
    private Boolean needConfirm;

    /**
     * 通知結點的多語言相關資訊
     */
    private Map<String, MultiLanguageDTO> lang;

}
