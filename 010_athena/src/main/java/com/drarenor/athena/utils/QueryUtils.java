package com.drarenor.athena.utils;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Queries on one or a few fields, shared by the DAOs.
 */
public class QueryUtils {

    public static Query findByCode(String code) {
        return new Query(Criteria.where("code").is(code));
    }

    public static Query findByApplication(String application) {
        return new Query(Criteria.where("application").is(application));
    }

    public static Query findByAppType(Integer appType) {
        return new Query(Criteria.where("appType").is(appType));
    }

    public static Query findByKey(String key) {
        return new Query(Criteria.where("key").is(key));
    }
}
