package com.drarenor.athena.mongodb.domain.ai;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A user's AI chat session in an application; status 0 talking, 1 finished talking, 2 requirement file made, 3 closed.
 */
@Data
@Document("gptSessionInfo")
public class GPTSessionInfo {
    @Id
    private String objectId;
    private String sessionId;
    private String userId;
    private String userName;
    private String appCode;
    private String status;
    private Long startTime;
    private Long endTime;
}
