/*
 * Reads asset configuration documents through the injected repository decorator: either every
 * document, or the single one matched by an application type through the query that
 * QueryUtils.findByAppType builds. The class holds no state other than that decorator.
 */
package com.drarenor.athena.dao.mongodao.asset;

import com.drarenor.athena.mongodb.domain.application.AssetConfig;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class AssetConfigMongoDao {
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public List<AssetConfig> findAll() {
        return mongoPrimaryRepositoryDecorator.findAll(AssetConfig.class);
    }

    public AssetConfig findByAppType(final Integer appType) {
        return mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByAppType(appType), AssetConfig.class);
    }
}
