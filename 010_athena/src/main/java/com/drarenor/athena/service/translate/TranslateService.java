package com.drarenor.athena.service.translate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.translate.TranslateParamReqDto;
import com.drarenor.athena.dto.translate.TranslateResDto;

import java.util.Map;

public interface TranslateService {
    String getTranslateLocale(String content, String locale);

    TranslateResDto translate(TranslateParamReqDto param);

    /** Like getTranslateLocale; the operation does not change the conversion. */
    String getTranslateLocaleByOperation(String content, String locale, String operation);

    /** {key: {zh_CN, zh_TW, en_US}} of a text. */
    Map<String, Map<String, String>> getTranslateLang(String content, String key);

    /** Each text of the map in every locale, under the same keys. */
    Map<String, MultiLanguageDTO> getTranslateMultiLanguageDTO(Map<String, String> content);

    /** {map key: {key: the text in every locale}}. */
    Map<String, Map<String, MultiLanguageDTO>> translateBatch(Map<String, String> content, String key);

    /** {map key: {key: {locale: text}}}. */
    Map<String, Map<String, Map<String, String>>> translateBatchToMap(Map<String, String> content, String key);

    /** The zh_TW text of each entry, under the same keys; entries without text are left out. */
    JSONObject translateBatchToMap(Map<String, String> content);

    /** translate with the request and the result as JSON: {content, convertTypes} in, {zh2Hant, zh2Hans} out. */
    default JSONObject translate(JSONObject param) {
        return (JSONObject) JSON.toJSON(translate(param.toJavaObject(TranslateParamReqDto.class)));
    }

    /** The copy's name in every locale goes into the copy request as its "name" translations. */
    default void translateCopyName(CaseCopyReqDto caseCopyReqDto, String newName) {
        caseCopyReqDto.setLang(getTranslateLang(newName, "name"));
    }
}
