/*
 * Stores an activity's page, action and query definitions, mostly as loosely typed maps, as
 * documents in the activityConfigs collection. The two formatNew overloads turn a loaded config
 * into a new one by clearing its id and taking code, name and tenant from either a copy request or
 * a Neo4jActivity, while keeping the pagesSaved snapshot in step. abiResIdMap reads the extended
 * fields under the pages entry "condition-detail" and fills in missing locale variants of the
 * statement resource id.
 */
package com.drarenor.athena.mongodb.domain.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.pagedesign.ButtonPermissionDefinition;
import com.drarenor.athena.domain.pagedesign.CustomComponent;
import com.drarenor.athena.dto.activity.ActivityCopyVo;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.collections4.MapUtils;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.util.ObjectUtils;

@Data
@Document(collection = "activityConfigs")
public class ActivityConfig extends MongoBaseDto {
    @Id
    private String id;
    private String code;
    private String title;
    private String subTitle;
    private String description;
    private String subDescription;
    private Boolean multipleSelect;
    private Map<String, Object> getDataAction;
    private List<Map<String, Object>> relationQueries;
    private List<Map<String, Object>> submitActions;
    private List<Map<String, Object>> summaryFields;
    private List<Map<String, Object>> filters;
    private List<Map<String, Object>> operations;
    private List<Map<String, Object>> groupFields;
    private Map<String, Object> getTaskData;
    private List<Map<String, Object>> checkItems;
    private Map<String, Object> reason;
    private Map<String, Object> getFormulaAction;
    private Map<String,Object> countItems;
    private Map<String,Map> language;
    private Map<String, Object> dataSources;
    private List<Map<String,Object>> dataFilters;
    private List<Map<String,Object>> dataProcessors;
    private Map<String,Object> pages;
    private Map<String,Object> attachment;
    private Map<String,Object> activityParameter;
    private List<Map<String,Object>> relatedTasks;

    private String name;
    private Map<String,Map<String,String>> lang;
    private String authorityPrefix;
    private Boolean dependOnGroundEnd;
    private String pageFlag;
    private String version;
    private String application;
    /**
     * Page snapshot whose "code", "name" and "lang" keys are kept matching this config's own
     * fields by both formatNew overloads.
     */
    private Map<String,Object> pagesSaved;

    private Boolean isMigrate;

    private String tenantId;
    private String namespacePath;
    private String simpleModelCode;
    private String serviceCode;
    private String modelType;
    private Boolean customComponentContainsFlag;
    private List<CustomComponent> customComponents;
    private List<ButtonPermissionDefinition> iamCondition;

    /**
     * Re-keys this config from a copy request; the caller then persists it as a new document.
     */
    public void formatNew(ActivityCopyVo activityCopyVo) {
        if (getPagesSaved() != null) {
            // The JSON round trip builds a fresh JSONObject, so the original map is not changed,
            // and the copy replaces the snapshot only when it already holds a "code" key;
            // otherwise the old snapshot and its old code stay.
            JSONObject jo = JSON.parseObject(JSON.toJSONString(getPagesSaved()));
            if (jo.containsKey("code")) {
                jo.put("code", activityCopyVo.getNewCode());
                this.pagesSaved = jo;
            }
        }
        // Clearing the id makes the next save store a new document instead of overwriting the
        // source.
        this.setId(null);
        this.setCode(activityCopyVo.getNewCode());
        this.setName(activityCopyVo.getNewName());
        this.setTenantId(activityCopyVo.getTenantId());
    }

    /**
     * Re-keys this config from a graph activity; activity.getLang() is read unconditionally, so it
     * must not be null.
     */
    public void formatNew(Neo4jActivity activity) {
        this.setId(null);
        this.setCode(activity.getCode());
        this.setName(activity.getName());
        this.setTenantId(activity.getTenantId());
        // Only the "name" entry of lang is replaced, so other localized entries already present
        // are kept.
        Map<String, Map<String, String>> agLang = this.getLang();
        if (agLang == null) {
            agLang = new HashMap<>();
            agLang.put("name", (Map) activity.getLang().get("name"));
            this.setLang(agLang);
        } else {
            agLang.put("name", (Map) activity.getLang().get("name"));
        }

        if (getPagesSaved() != null) {
            // Unlike the copy-request overload, this edits the snapshot in place and sets its
            // code, name and lang whether or not those keys exist.
            Map<String, Object> pagesSaved = this.getPagesSaved();
            pagesSaved.put("code", activity.getCode());
            pagesSaved.put("name", activity.getName());
            pagesSaved.put("lang", activity.getLang());
        }
    }

    /**
     * Returns a new empty map when pages or "condition-detail" is missing or empty, and null when
     * "condition-detail" has no extendedFields entry.
     */
    public Map<String, String> abiResIdMap() {
        Map<String,String> extendedFields = new HashMap<>();
        Map<String, Object> pages = this.getPages();
        if (ObjectUtils.isEmpty(pages)) {
            return extendedFields;
        }
        if (!ObjectUtils.isEmpty(pages.get("condition-detail"))) {
            Map<String, Object> condition_detail = (Map<String, Object>) pages.get("condition-detail");
            if (ObjectUtils.isEmpty(condition_detail)) {
                return extendedFields;
            }
            // This is the stored map itself, so the defaults added below are written into this
            // config's pages.
            extendedFields = (Map<String,String> )condition_detail.get("extendedFields");
            if (MapUtils.isEmpty(extendedFields)) {
                return extendedFields;
            }

            // Each missing locale key takes the default; for example {STATEMENT__resid=r1,
            // STATEMENT__resid_zh_CN=r2} gains en_US=r1 and zh_TW=r1 and keeps zh_CN=r2.
            if (extendedFields.containsKey("STATEMENT__resid")) {
                String defaultResid = extendedFields.get("STATEMENT__resid");
                if (!extendedFields.containsKey("STATEMENT__resid_en_US")) {
                    extendedFields.put("STATEMENT__resid_en_US", defaultResid);
                }
                if (!extendedFields.containsKey("STATEMENT__resid_zh_CN")) {
                    extendedFields.put("STATEMENT__resid_zh_CN", defaultResid);
                }
                if (!extendedFields.containsKey("STATEMENT__resid_zh_TW")) {
                    extendedFields.put("STATEMENT__resid_zh_TW", defaultResid);
                }
            }
        }
        return extendedFields;
    }
}
