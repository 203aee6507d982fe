package com.drarenor.athena.mongodb.domain.ai;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A requirement file kept in DMC: uploaded by the user (source UPLOAD) or made by the AI from a chat session (source AI).
 */
@Data
@NoArgsConstructor
@Document("gptUploadLog")
public class GPTUploadLog {
    @Id
    private String objectId;
    private String userId;
    private String knowledgeId;
    private String appCode;
    private String source;
    private String sourceSessionId;
    private String fileId;
    private String fileName;
    private Long size;
    private Long createTime;
    private Long updateTime;

    public GPTUploadLog(String userId, String knowledgeId, String appCode, String source, String sourceSessionId, String fileId, Long createTime) {
        this.userId = userId;
        this.knowledgeId = knowledgeId;
        this.appCode = appCode;
        this.source = source;
        this.sourceSessionId = sourceSessionId;
        this.fileId = fileId;
        this.createTime = createTime;
    }
}
