package com.drarenor.athena.dto.ai;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A generation request: template type, placeholder values ({name, value}), earlier messages, and for OCR forms the
 * command (ask, read, update), the image URLs and the form definition.
 */
@Data
public class IntelligentGenerationDto {
    private String type;
    private List<Map<String, String>> placeholders;
    private List<ChatGPTPrompt> historyPrompt;
    private String cmd;
    private List<String> files;
    private String formDef;
}
