/*
 * Extends the common step settings with a collect step's output element, title, identities and
 * language map; Lombok's equals and hashCode ignore inherited fields.
 */
package com.drarenor.athena.asa.domain.scene;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ItemStepCollectConfig extends ItemStepCommonConfig{
    /**
     * 輸出檔名
     */
    private String outputElement;
    /**
     * 標題
     */
    private String title;
    /**
     * 身份集合
     */
    private List<ItemStepIdentity> identities;
    /**
     * 多语言
     */
    private Map<String, MultiLanguageDTO> lang;
}
