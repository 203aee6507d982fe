package com.drarenor.athena.mongodb.domain.ai;

import com.drarenor.athena.ai.enums.ChatGPTMessage;

import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A prompt of the AI by knowledge key: the AI method asked and the messages sent (a user message's "#(content)" takes the text); only status 1 is used.
 */
@Data
@Document("gptKnowledgeMap")
public class GPTKnowledgeMap {
    @Id
    private String objectId;
    private String key;
    private Integer status;
    private String method;
    private List<ChatGPTMessage> suggestion;
}
