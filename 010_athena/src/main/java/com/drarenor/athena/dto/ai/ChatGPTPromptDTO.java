package com.drarenor.athena.dto.ai;

import lombok.Data;

/**
 * A message of an earlier exchange as the front end sends it (role: system, user, assistant).
 */
@Data
public class ChatGPTPromptDTO {
    private String role;
    private String content;
}
