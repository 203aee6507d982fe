package com.drarenor.athena.domain.messagecenter;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

/**
 * Identity and trigger of a scene. sid is the scene's own id; id the message id it sends under;
 * sourceId the scene it was copied from or the platform scene it overrides.
 */
@Data
public class AimSceneBaseConfig {
    private String sid;
    private String id;
    private String athenaMessageId;
    private String name;
    private String description;
    private Boolean disabled;
    private Integer eventLevel;
    private String triggerId;
    private Integer triggerLevel;
    private String sourceId;
    private Boolean replaceSource;
    private Map<String, MultiLanguageDTO<String>> lang;
}
