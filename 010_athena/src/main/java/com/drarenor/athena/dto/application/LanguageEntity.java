package com.drarenor.athena.dto.application;

/**
 * Base class of the application-parameter and asset objects that are shown in several languages.
 */
public class LanguageEntity {
}
