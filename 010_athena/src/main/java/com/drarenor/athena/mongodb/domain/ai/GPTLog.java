package com.drarenor.athena.mongodb.domain.ai;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A message of an AI chat session: msgType 0 from the user, 1 from the AI; hidden ones are not shown, displayMsg replaces msg when shown.
 */
@Data
@NoArgsConstructor
@Document("gptLog")
public class GPTLog {
    @Id
    private String objectId;
    private String userId;
    private String sessionId;
    private Long eventId;
    private Integer msgType;
    private String status;
    private String msg;
    private String displayMsg;
    private Boolean hidden;
    private Meta meta;
    private Long createTime;

    public GPTLog(String userId, String sessionId, Long eventId, Integer msgType, String status, String msg) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.eventId = eventId;
        this.msgType = msgType;
        this.status = status;
        this.msg = msg;
    }

    /**
     * The scene step a message belongs to.
     */
    @Data
    public static class Meta {
        private String sceneKey;
        private String taskKey;
        private String status;
    }
}
