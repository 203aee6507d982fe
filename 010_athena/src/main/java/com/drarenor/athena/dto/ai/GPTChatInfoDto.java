package com.drarenor.athena.dto.ai;

import lombok.Data;

/**
 * What the user writes to the AI (a chat message, or the new text of a requirement file).
 */
@Data
public class GPTChatInfoDto {
    private String content;
}
