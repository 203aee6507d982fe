/*
 * Turns stored standard-dictionary records into view objects. getStandardDictionaryVO copies the
 * plain properties and parses the JSON text of values and lang. queryResultConvert maps a whole
 * result list through it, and getEnumKeyByTenant builds a tenant-scoped key.
 */
package com.drarenor.athena.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.domain.datastandard.StandardDictionaryVO;
import com.drarenor.athena.domain.dictionary.DictionaryValue;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

/**
 * Conversions of standard dictionaries between their stored (JSON text) and shown forms.
 */
public class StandardValeUtils {

    /**
     * A dictionary key is unique within a tenant, so key and tenant make the key unique everywhere.
     */
    public static String getEnumKeyByTenant(String key, String tenantId) {
        // Key "status" with tenant "t1" gives "t1-status"; a null tenant gives "null-status".
        return tenantId + "-" + key;
    }

    public static List<DictionaryValue> valuesConvert(String values) {
        // Blank or null text yields an empty mutable list rather than null, so callers can add to
        // it.
        if (StringUtils.isBlank(values)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(values, DictionaryValue.class);
    }

    public static StandardDictionaryVO getStandardDictionaryVO(StandardDictionaryPO po) {
        StandardDictionaryVO vo = new StandardDictionaryVO();
        // values and lang are skipped here because the record holds them as JSON text; they are
        // parsed separately below.
        BeanUtils.copyProperties(po, vo, "values", "lang");
        vo.setValues(valuesConvert(po.getValues()));
        if (StringUtils.isNotBlank(po.getLang())) {
            vo.setLang(JSON.parseObject(po.getLang(), new TypeReference<Map<String, Map<String, String>>>() {}));
        }
        return vo;
    }

    public static List<StandardDictionaryVO> queryResultConvert(List<StandardDictionaryPO> pos) {
        // A null result list becomes an empty list.
        if (pos == null) {
            return new ArrayList<>();
        }
        return pos.stream().map(StandardValeUtils::getStandardDictionaryVO).collect(Collectors.toList());
    }
}
