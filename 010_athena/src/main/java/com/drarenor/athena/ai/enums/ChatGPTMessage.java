package com.drarenor.athena.ai.enums;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One message of a chat with the AI.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChatGPTMessage {
    public ChatGPTMessageEnum role;
    public String content;
}
