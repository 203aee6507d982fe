package com.drarenor.athena.dto.ai;

import com.drarenor.athena.ai.enums.ChatGPTMessageEnum;

import lombok.Data;

/**
 * A shown message of a chat session, with the time it was logged.
 */
@Data
public class ChatGPTMessageDto {
    public ChatGPTMessageEnum role;
    public String content;
    private Long createTime;
}
