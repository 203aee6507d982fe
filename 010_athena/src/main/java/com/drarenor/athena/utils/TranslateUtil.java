package com.drarenor.athena.utils;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.service.translate.TranslateService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Language maps of design objects: an entry of an object's lang under a new key, and the texts
 * of a model's fields to translate.
 */
@Component
public class TranslateUtil {

    @Autowired
    private TranslateService translateService;

    /**
     * {newKey: lang[key]} for a lang of plain maps (locale -> text); see getMultiLangByMulti.
     */
    public Map<String, MultiLanguageDTO> getMultiLang(Map<String, ?> lang, String key, String newKey, String name) {
        return getMultiLangByMulti(lang, key, newKey, name);
    }

    /**
     * {newKey: lang[key]}; where the lang has no entry for key, the name translated into every locale.
     */
    public Map<String, MultiLanguageDTO> getMultiLangByMulti(Map<String, ?> lang, String key, String newKey, String name) {
        Object texts = lang == null ? null : lang.get(key);
        if (texts == null) {
            return translateService.getTranslateMultiLanguageDTO(Collections.singletonMap(newKey, name));
        }
        Map<String, MultiLanguageDTO> result = new HashMap<>();
        result.put(newKey, JSON.parseObject(JSON.toJSONString(texts), MultiLanguageDTO.class));
        return result;
    }

    /**
     * Adds the name of every field of the model and its sub tables to the request, keyed
     * "{table}.{fieldId}", and gives the request back.
     */
    public Map<String, String> getTranslateRequest(Model model, Map<String, String> transReq, String serviceCode) {
        if (model.getFields() != null) {
            for (ModelField field : model.getFields()) {
                transReq.put(model.getName() + "." + field.getFieldId(), field.getFieldName());
            }
        }
        if (model.getChildren() != null) {
            model.getChildren().forEach(child -> getTranslateRequest(child, transReq, serviceCode));
        }
        return transReq;
    }
}
