package com.drarenor.athena.dto.ai;

import lombok.Data;

/**
 * One request of a scene chat: who asks in which session and application, the text, and the file and model it is about.
 */
@Data
public class ChatPo {
    private String sceneKey;
    private String sessionId;
    private String userId;
    private String message;
    private String appCode;
    private Boolean withHistory;
    private String modelCode;
    private String name;
    private Long size;
}
