/*
 * Declares storage operations on Neo4jActivity records. Deletion works by one code, many codes, a
 * parameter map or an application's system data. Lookups work by code, codes, application,
 * patterns and category, and include an ascending-sorted listing and the data-entry and report
 * lookups over a collection of applications. There is also a single-field update and an upsert
 * that returns a Neo4jActivity.
 */
package com.drarenor.athena.service.activity;

import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface Neo4jActivityService {
    void deleteByCode(String code);

    void deleteByCodes(List<String> codes);

    void deleteByMap(Map<String, Object> param);

    void deleteSystemDataByApplication(String application);

    List<Neo4jActivity> findAbiStatementByApplication(String appCode);

    List<Neo4jActivity> findActivityByCodes(List<String> codes);

    List<Neo4jActivity> findAll();

    List<Neo4jActivity> findByApplicationAndPattern(String productCode, List<String> patterns);

    List<Neo4jActivity> findByApplicationAndPatternAndCategory(String productCode, List<String> patterns, String category);

    Neo4jActivity findNeo4jActivityByCode(String code);

    List<Neo4jActivity> getActivityListByPattern(List<String> patterns, String application);

    List<Neo4jActivity> getActivityListByPatternsAndApplications(List<String> patterns, List<String> applications);

    List<Neo4jActivity> getByApplication(String application);

    List<Neo4jActivity> getByApplicationAndSortAsc(String application);

    Neo4jActivity getByCode(String code);

    List<Neo4jActivity> getDataEntryByApplicationAndPattern(String pattern, String application);

    List<Neo4jActivity> getUibootDataEntry(Collection<String> application);

    List<Neo4jActivity> getUibootReport(Collection<String> application);

    /**
     * The field is named by a string and the value is an untyped Object, so nothing in the
     * signature checks that they match.
     */
    void updateField(String code, String fieldName, Object o);

    Neo4jActivity upsert(Neo4jActivity neo4jActivity);
}

