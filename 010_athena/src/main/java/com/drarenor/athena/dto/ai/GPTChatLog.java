package com.drarenor.athena.dto.ai;

import java.util.List;

import lombok.Data;

/**
 * A chat session as the front end reopens it: its messages, scene, action code and the requirement file made from it.
 */
@Data
public class GPTChatLog {
    private List<ChatGPTMessageDto> msgList;
    private String sceneKey;
    private String actionCode;
    private String fileId;
}
