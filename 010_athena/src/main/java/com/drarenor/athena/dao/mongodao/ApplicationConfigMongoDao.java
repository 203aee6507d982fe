/*
 * Reads application configuration documents through the primary-repository decorator, not the
 * multi-repository one the other DAOs here use. One method runs a query the caller builds, and the
 * other returns one config for an application type.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.application.ApplicationConfig;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class ApplicationConfigMongoDao {

    @Autowired
    private  MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * The query is passed through unchanged, so the caller decides the filter, sort and paging.
     */
    public List<ApplicationConfig> findByQuery(Query query){
        return mongoPrimaryRepositoryDecorator.find(query,  ApplicationConfig.class);
    }

    /**
     * 根据应用类型查询应用配置
     *
     * @param appType
     * @return
     */
    public ApplicationConfig findByAppType(Integer appType) {
        // The filter comes from QueryUtils.findByAppType. findOne returns a single config, or null
        // when none matches.
        return mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByAppType(appType), ApplicationConfig.class);
    }
}
