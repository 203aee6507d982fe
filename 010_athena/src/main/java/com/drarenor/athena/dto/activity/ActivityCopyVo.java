/*
 * Holds an activity's source codes plus the new name, codes, tenant and translations for a copy,
 * and builds the copied Neo4jActivity from an existing one.
 */
package com.drarenor.athena.dto.activity;

import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.neo4j.ogm.annotation.Properties;
import org.springframework.beans.BeanUtils;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ActivityCopyVo {
    private String code;
    private String resCode;
    private String pattern;
    private String category;
    private String newName;
    private String newCode;
    private String newResCode;
    private String application;

    @Properties
    private Map<String, Map<String, String>> lang;

    private String categoryAbi;

    @Builder.Default
    private Boolean isUcTbb = false;

    /**
     * The builder falls back to the SYSTEM tenant when none is given.
     */
    @Builder.Default
    private String tenantId = "SYSTEM";

    public Neo4jActivity createReportNeo4jActivity(Neo4jActivity oldActivity){
        Neo4jActivity newActivity = new Neo4jActivity();
        // Copies every matching property first, so the setters below replace only lang, code,
        // resCode, name and tenant while all else keeps the old activity's values.
        BeanUtils.copyProperties(oldActivity,newActivity);
        newActivity.setLang(getLang());
        newActivity.setCode(getNewCode());
        newActivity.setResCode(getNewResCode());
        newActivity.setName(getNewName());
        newActivity.setTenantId(tenantId);
        return newActivity;
    }
}
