package com.drarenor.athena.dto.ai;

import com.drarenor.athena.ai.enums.ChatGPTMessage;
import com.drarenor.athena.ai.enums.ChatGPTMessageEnum;

import lombok.NoArgsConstructor;

/**
 * A message of an earlier exchange sent along with a generation request.
 */
@NoArgsConstructor
public class ChatGPTPrompt extends ChatGPTMessage {
    public ChatGPTPrompt(ChatGPTMessageEnum role, String content) {
        super(role, content);
    }
}
