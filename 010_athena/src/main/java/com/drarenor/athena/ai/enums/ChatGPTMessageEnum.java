package com.drarenor.athena.ai.enums;

/**
 * The role of a chat message.
 */
public enum ChatGPTMessageEnum {
    system, user, assistant
}
