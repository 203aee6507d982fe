package com.drarenor.athena.ai.interaction.executors.record;

/**
 * The steps of a scene conversion recorded in the chat log.
 */
public enum RecordStatus {
    START, SUCCESS, FAILED
}
