package com.drarenor.athena.dto.ai;

import lombok.Data;

/**
 * The AI's answer in a requirement chat and the session's action code ("1" once the AI marked the talk finished).
 */
@Data
public class GPTChatResult {
    private String content;
    private String actionCode;
}
