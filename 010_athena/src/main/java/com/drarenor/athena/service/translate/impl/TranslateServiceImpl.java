/*
 * Converts Chinese text between simplified and traditional script with opencc4j's ZhConverterUtil,
 * keyed by the locale names zh_CN and zh_TW. getTranslateLocale is the single conversion step. The
 * map and batch methods call it for each entry and wrap the results as locale maps,
 * MultiLanguageDTO objects or a JSONObject. en_US receives the text unchanged, and no state is
 * kept between calls.
 */
package com.drarenor.athena.service.translate.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.translate.TranslateParamReqDto;
import com.drarenor.athena.dto.translate.TranslateResDto;
import com.drarenor.athena.service.translate.TranslateService;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Chinese text into the script of a locale (zh_TW traditional, zh_CN simplified); other locales
 * get the text as it is.
 */
@Service
public class TranslateServiceImpl implements TranslateService {

    @Override
    public String getTranslateLocale(String content, String locale) {
        // Null content returns null before either converter is called.
        if (content == null) {
            return null;
        }
        // Locale names are compared exactly, so zh-TW or zh_tw fall through and the text comes
        // back unchanged.
        if ("zh_TW".equals(locale)) {
            return ZhConverterUtil.toTraditional(content);
        }
        if ("zh_CN".equals(locale)) {
            return ZhConverterUtil.toSimple(content);
        }
        return content;
    }

    /**
     * The conversions asked for: zh2Hant (traditional), zh2Hans (simplified).
     */
    @Override
    public TranslateResDto translate(TranslateParamReqDto param) {
        TranslateResDto res = new TranslateResDto();
        String content = param.getContent();
        // Without content or convert types, the result has neither field set; asking for both
        // fills both.
        if (content != null && param.getConvertTypes() != null) {
            if (param.getConvertTypes().contains("zh2Hant")) {
                res.setZh2Hant(ZhConverterUtil.toTraditional(content));
            }
            if (param.getConvertTypes().contains("zh2Hans")) {
                res.setZh2Hans(ZhConverterUtil.toSimple(content));
            }
        }
        return res;
    }

    @Override
    public String getTranslateLocaleByOperation(String content, String locale, String operation) {
        return getTranslateLocale(content, locale);
    }

    @Override
    public Map<String, Map<String, String>> getTranslateLang(String content, String key) {
        Map<String, Map<String, String>> lang = new HashMap<>();
        // The result holds only the given key, mapped to the three locale texts.
        lang.put(key, locales(content));
        return lang;
    }

    @Override
    public Map<String, MultiLanguageDTO> getTranslateMultiLanguageDTO(Map<String, String> content) {
        Map<String, MultiLanguageDTO> out = new HashMap<>();
        // Every entry is converted, null texts included; a null text yields a DTO whose three
        // values are all null.
        content.forEach((k, text) -> out.put(k, multiLanguage(text)));
        return out;
    }

    @Override
    public Map<String, Map<String, MultiLanguageDTO>> translateBatch(Map<String, String> content, String key) {
        Map<String, Map<String, MultiLanguageDTO>> out = new HashMap<>();
        // Map.of rejects a null key with NullPointerException; copying into a HashMap makes the
        // inner map mutable.
        content.forEach((k, text) -> out.put(k, new HashMap<>(Map.of(key, multiLanguage(text)))));
        return out;
    }

    @Override
    public Map<String, Map<String, Map<String, String>>> translateBatchToMap(Map<String, String> content, String key) {
        Map<String, Map<String, Map<String, String>>> out = new HashMap<>();
        // Each entry gets its own single-key locale map from getTranslateLang.
        content.forEach((k, text) -> out.put(k, getTranslateLang(text, key)));
        return out;
    }

    @Override
    public JSONObject translateBatchToMap(Map<String, String> content) {
        JSONObject out = new JSONObject();
        content.forEach((k, text) -> {
            if (text != null) {
                out.put(k, getTranslateLocale(text, "zh_TW"));
            }
        });
        return out;
    }

    /** zh_CN simplified, zh_TW traditional, en_US as written. */
    private Map<String, String> locales(String content) {
        Map<String, String> map = new HashMap<>();
        map.put("zh_CN", getTranslateLocale(content, "zh_CN"));
        map.put("zh_TW", getTranslateLocale(content, "zh_TW"));
        map.put("en_US", content);
        return map;
    }

    private MultiLanguageDTO<String> multiLanguage(String content) {
        // The arguments are in the same order as the zh_CN, zh_TW and en_US entries built by
        // locales.
        return new MultiLanguageDTO<>(getTranslateLocale(content, "zh_CN"), getTranslateLocale(content, "zh_TW"), content);
    }
}
