/*
 * Settings shared by an action: its id, order, service, URL and type tags, its parameter mappings,
 * the free-form paras and extendParas maps, and two per-locale text maps.
 */
package com.drarenor.athena.domain.dsl;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class TmActionBase {
    private String actionId;
    private List<ActionParameterMapping> actionParams;
    /**
     * A primitive int, so an action sent without a sequence reads 0.
     */
    private int sequence;
    private String serviceName;
    private String title;
    private String type;
    private String actionType;
    private String innerType;
    private String url;
    private String schema;
    private Map<String, Object> paras;
    private Map<String, Object> extendParas;
    private Map<String, MultiLanguageDTO> lang;
    private Map<String, MultiLanguageDTO> language;
}
