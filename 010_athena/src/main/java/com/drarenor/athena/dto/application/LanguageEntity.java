package com.drarenor.athena.dto.application;

import java.util.Map;

import lombok.Data;

/**
 * Base class of the application-parameter and asset objects that are shown in several languages:
 * lang holds, per field, its text per locale.
 */
@Data
public class LanguageEntity {
    private Map<String, Map<String, String>> lang;
}
