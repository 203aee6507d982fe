package com.drarenor.athena.utils;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class TranslateUtil {
    private Map<String,MultiLanguageDTO> multiLang;
    private Map<String,MultiLanguageDTO> multiLangByMulti;
    private String translateRequest;
}
