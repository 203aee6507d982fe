package com.drarenor.athena.ai.interaction;

/**
 * The AI scenes; the GptConverter whose mode is the scene turns the answers of its tasks into application data.
 */
public enum SceneKey {
    prdToCode_basedata
}
