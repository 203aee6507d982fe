/*
 * Picks the translation for a key from a multi-language map, using the "Locale" header of the
 * current servlet request. It falls back to zh_CN when there is no request, no header or an
 * unknown locale.
 */
package com.drarenor.athena.utils;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @descrpition 多语言工具类
 */

public class MultiLanguageUtils{

    public static String getValueBylocale(Map<String,MultiLanguageDTO> lang, String key){
        String value = null;
        if(null== lang){
            return value;
        }
        MultiLanguageDTO multiLanguageDTO = lang.get(key);
        if(null==multiLanguageDTO){
            return value;
        }
        //默认简体
        String locale = "zh_CN";
        // This is null outside a request-bound thread, and the default locale is then used.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(requestAttributes != null && null !=requestAttributes.getRequest().getHeader("Locale")){
            locale = requestAttributes.getRequest().getHeader("Locale");
        }
        // Only exact matches count here, so "en-US" or "zh_cn" fall to the default branch.
        // String.valueOf turns a missing translation into the text "null".
        switch (locale) {
            case "zh_CN":
                value = String.valueOf(multiLanguageDTO.getZh_CN());
                break;
            case "zh_TW":
                value = String.valueOf(multiLanguageDTO.getZh_TW());
                break;
            case "en_US":
                value = String.valueOf(multiLanguageDTO.getEn_US());
                break;
            default:
                //查询不到默认返回简体
                value = String.valueOf(multiLanguageDTO.getZh_CN());
                break;
        }
        return value;
    }
}
