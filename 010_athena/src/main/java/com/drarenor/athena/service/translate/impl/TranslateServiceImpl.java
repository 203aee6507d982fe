package com.drarenor.athena.service.translate.impl;

import com.drarenor.athena.service.translate.TranslateService;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import org.springframework.stereotype.Service;

/**
 * Chinese text into the script of a locale (zh_TW traditional, zh_CN simplified); other locales
 * get the text as it is.
 */
@Service
public class TranslateServiceImpl implements TranslateService {

    @Override
    public String getTranslateLocale(String content, String locale) {
        if (content == null) {
            return null;
        }
        if ("zh_TW".equals(locale)) {
            return ZhConverterUtil.toTraditional(content);
        }
        if ("zh_CN".equals(locale)) {
            return ZhConverterUtil.toSimple(content);
        }
        return content;
    }
}
