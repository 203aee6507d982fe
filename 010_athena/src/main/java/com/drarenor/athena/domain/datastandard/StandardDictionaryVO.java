/*
 * A standard dictionary as shown to a caller, with its audit state, its tenant, team and system
 * ownership, and who created and last edited it and when.
 */
package com.drarenor.athena.domain.datastandard;

import com.drarenor.athena.domain.dictionary.DictionaryValue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A standard dictionary as shown: values and lang parsed from their JSON columns.
 */
@Data
public class StandardDictionaryVO {
    /**
     * The id is numeric, unlike the Mongo-stored Dictionary, whose id is the string objectId.
     */
    private Long id;
    private String key;
    private String enumKey;
    private String description;
    private String standard;
    private String auditStatus;
    private String application;
    private String tenantId;
    private String teamId;
    private Integer systemId;
    private List<DictionaryValue> values;
    private Map<String, Map<String, String>> lang;
    private String createBy;
    private Date createTime;
    private String editBy;
    private Date editTime;
}
