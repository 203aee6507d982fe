package com.drarenor.athena.service.translate;

public interface TranslateService {
    String getTranslateLocale(String content, String locale);
}
