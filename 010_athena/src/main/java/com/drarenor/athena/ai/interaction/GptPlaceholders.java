package com.drarenor.athena.ai.interaction;

import java.util.LinkedHashMap;

/**
 * Values put into a prompt's user messages by placeholder (e.g. "#(modelName)" -> "order"); "#(content)" is the
 * text of the prompt.
 */
public class GptPlaceholders extends LinkedHashMap<String, String> {
}
