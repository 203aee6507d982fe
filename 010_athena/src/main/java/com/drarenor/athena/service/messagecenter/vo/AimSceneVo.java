/*
 * View of one listed scene: ids, name, description, its event name, channels as one string,
 * disabled flag, event level, editor and multi-language texts.
 */
package com.drarenor.athena.service.messagecenter.vo;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class AimSceneVo {
    private String id;
    private String sid;
    private String name;
    private String description;
    private String eventName;
    private String channels;
    private Boolean disabled;
    private Integer eventLevel;
    private String editBy;
    private Map<String, MultiLanguageDTO<String>> lang;
}
