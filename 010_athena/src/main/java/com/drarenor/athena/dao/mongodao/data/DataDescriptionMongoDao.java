/*
 * Reads and writes DataDescription documents by application, code or a caller-built Query, and
 * delegates every operation to the MongoMultiVersionsRepositoryDecorator. The decorator arrives
 * through a setter rather than field injection, so the field stays null until Spring calls
 * setMongoMultiRepositoryDecorator, and no method can run before that. Most reads return whole
 * DataDescription objects, while selectCodeByApplicationPageable reduces each match to its code.
 */
package com.drarenor.athena.dao.mongodao.data;

import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class DataDescriptionMongoDao {

    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Spring injects the decorator through this method, so the method and the field may have
     * different names without affecting the wiring.
     */
    @Autowired
    public void setMongoMultiRepositoryDecorator(final MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator) {
        this.mongoMultiVersionsRepositoryDecorator = mongoMultiVersionsRepositoryDecorator;
    }

    public List<String> selectCodeByApplicationPageable(final String application, final Pageable pageable) {
        final Criteria criteria = Criteria.where("application").is(application);
        final Query query = new Query(criteria);
        // Ordering on _id before the page is applied gives skip and limit a fixed order, so
        // consecutive pages neither overlap nor skip documents; with a page size of 20, page 1
        // covers the 21st to 40th documents by _id.
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);
        // Only the codes are kept, in the same _id order; an application with no documents, or a
        // page past the end, gives an empty list.
        return mongoMultiVersionsRepositoryDecorator.find(query, DataDescription.class)
                .stream()
                .map(DataDescription::getCode)
                .collect(Collectors.toList());
    }

    /**
     * @param code        -
     * @param application -
     * @return 資料定義
     */
    public DataDescription selectByCodeAndApplication(final String code, final String application) {
        final Criteria criteria = Criteria.where("application").is(application)
                .and("code").is(code);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), DataDescription.class);
    }

    public void insert(final DataDescription dataDescription) {
        mongoMultiVersionsRepositoryDecorator.insert(dataDescription);
    }

    public void delete(final DataDescription dataDescription) {
        mongoMultiVersionsRepositoryDecorator.delete(dataDescription);
    }

    public List<DataDescription> find(final Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, DataDescription.class);
    }

    /**
     * 應用下所有數據描述
     *
     * @param application
     * @return
     */
    public List<DataDescription> selectByApplication(final String application) {
        final Criteria criteria = Criteria.where("application").is(application);
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), DataDescription.class);
    }

    /**
     * Unlike selectByCodeAndApplication, this filters on code alone, so if the same code exists
     * under several applications findOne returns only one of them.
     */
    public DataDescription getDataDescriptionByCode(final String code) {
        final Criteria criteria = Criteria.where("code").is(code);
        return mongoMultiVersionsRepositoryDecorator.findOne(
                new Query(criteria),
                DataDescription.class);
    }

    public void save(DataDescription dataDescription) {
        mongoMultiVersionsRepositoryDecorator.save(dataDescription);
    }

    public DataDescription findOne(Query byApplicationAndGroupCode) {
        return mongoMultiVersionsRepositoryDecorator.findOne(byApplicationAndGroupCode, DataDescription.class);
    }

    /**
     * 根據code批量查
     * @param descCodes 數據描述code集合
     * @return
     */
    public List<DataDescription> selectByCodes( final Collection<String> descCodes) {
        // An empty collection produces an in filter that matches nothing, so the result is an
        // empty list.
        final Criteria criteria = Criteria.where("code").in(descCodes);
        return mongoMultiVersionsRepositoryDecorator.find(
                new Query(criteria),
                DataDescription.class);
    }

    /**
     * Passes the caller's query to removeMain rather than delete, so how much is removed is up to
     * the decorator's removeMain for DataDescription.
     */
    public void removeMain(Query byCode) {
        mongoMultiVersionsRepositoryDecorator.removeMain(byCode, DataDescription.class);
    }
}
