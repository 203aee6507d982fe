package com.drarenor.athena.service.inner;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.SwitchDatabaseUtils;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Picks design data for the inner (mechanism) services: the document of the thread's branch and
 * case, else the one of the standard databases the case is built on.
 */
@Service
public class DataPickService {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public static String uid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public <T> T findBetter(String code, Class<T> clazz) {
        return pick(new Query(Criteria.where("code").is(code)), clazz);
    }

    /**
     * The document whose fields equal the given values; where several match, the first in the
     * given order (none: any).
     */
    public <T> T findBetter(Map<String, Object> fields, Class<T> clazz, Sort sort) {
        Criteria criteria = new Criteria();
        fields.forEach((field, value) -> criteria.and(field).is(value));
        Query query = new Query(criteria);
        if (sort != null) {
            query.with(sort);
        }
        return pick(query, clazz);
    }

    /**
     * The value read into the class by field name.
     */
    public <T> T convert(Object value, Class<T> clazz) {
        return JSON.parseObject(JSON.toJSONString(value), clazz);
    }

    private <T> T pick(Query query, Class<T> clazz) {
        T found = mongoMultiVersionsRepositoryDecorator.findOne(query, clazz);
        if (found != null) {
            return found;
        }
        return SwitchDatabaseUtils.switchStandardDatabase(() -> mongoMultiVersionsRepositoryDecorator.findOne(query, clazz));
    }
}
