/*
 * Queries and changes DataState documents by code, code lists, application, dataCode or groupCode,
 * sending every Query and entity to the MongoMultiVersionsRepositoryDecorator, which is injected
 * with @Resource. Most reads return whole DataState objects, while
 * selectDataDescribeCodeByDataStateCode and getNameByCode reduce results to a single field.
 * Removal comes in several forms, by code, by a list of ids, by a caller query through delete, and
 * through removeMain, each reaching a different decorator method.
 */
package com.drarenor.athena.dao.mongodao.data;

import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.mongodb.client.result.DeleteResult;

import jakarta.annotation.Resource;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * for data.dataState
 */
@Slf4j
@Repository
public class DataStateMongoDao {
    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;


    public List<String> selectDataDescribeCodeByDataStateCode(final List<String> dataStateCodeList) {
        final Criteria criteria = Criteria.where("code").in(dataStateCodeList);
        final Query query = new Query(criteria);
        // The projection limits returned documents to dataCode plus the _id MongoDB includes by
        // default, so other fields of the mapped DataState objects stay unset.
        final Field fields = query.fields();
        fields.include("dataCode");
        // Each matching state gives one entry, so two states sharing a data code give that
        // dataCode twice; an empty code list gives an empty list.
        return mongoMultiVersionsRepositoryDecorator.find(query, DataState.class)
                .stream()
                .map(DataState::getDataCode)
                .collect(Collectors.toList());
    }

    /**
     * 应用下所有状态
     *
     * @param application
     * @return
     */
    public List<DataState> selectByApplication(String application) {
        final Criteria criteria = Criteria.where("application").is(application);
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), DataState.class);
    }


    public String getNameByCode(String code) {
        final Criteria criteria = Criteria.where("code").is(code);
        DataState one = mongoMultiVersionsRepositoryDecorator.findOne(
                new Query(criteria),
                DataState.class);
        // Returns null both when no state has this code and when the state found has no name.
        if(one!=null){
            return one.getName();
        }
        return null;
    }



    /**
     * 根据应用和code批量查询
     * @param application
     * @param codeList
     * @return
     */
    public List<DataState>  selectByApplicationAndCodeList(String application,List<String> codeList){
        Query query = new Query();
        // Separate addCriteria calls on different keys are combined with and, the same as chaining
        // them; a second criteria on the same key would be rejected by Query.
        query.addCriteria(Criteria.where("application").is(application));
        query.addCriteria(Criteria.where("code").in(codeList));
        return mongoMultiVersionsRepositoryDecorator.find(query, DataState.class);
    }

    /**
     * Returns full DataState documents for the application, the same result as
     * selectByApplication.
     */
    public List<DataState> selectCodesByApplication(String application){
        Query query = new Query();
        query.addCriteria(Criteria.where("application").is(application));
        return mongoMultiVersionsRepositoryDecorator.find(query, DataState.class);
    }

    public void deleteDataState(DataState dataState) {
        // Only the code of the given state is used, so every DataState with that code is removed,
        // not just this instance.
        final Criteria criteria = Criteria.where("code").is(dataState.getCode());
        mongoMultiVersionsRepositoryDecorator.remove(new Query(criteria), DataState.class);
    }


    public DataState getDataStateByCode(String code) {
        final Criteria criteria = Criteria.where("code").is(code);
        return mongoMultiVersionsRepositoryDecorator.findOne(
                new Query(criteria),
                DataState.class);
    }

    public List<DataState> selectByDataCodeAndApplication(final String dataCode,
                                                          final String application) {
        final Criteria criteria = Criteria.where("dataCode").is(dataCode)
                .and("application").is(application);
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), DataState.class);
    }

    /**
     * 根据条件批量插入
     *
     * @param dataStates
     */
    public void insertAll(final List<DataState> dataStates) {
        mongoMultiVersionsRepositoryDecorator.insertAll(dataStates);
    }

    public void deleteByObjectId(final List<String> objectIds) {
        // Matches _id against the given id strings; an empty list removes nothing.
        final Criteria criteria = Criteria.where("_id").in(objectIds);
        mongoMultiVersionsRepositoryDecorator.remove(new Query(criteria), DataState.class);
    }

    public DataState selectByCode(String code) {
        // Filters on code alone, without application, so across applications only one state comes
        // back.
        final Criteria criteria = Criteria.where("code").is(code);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), DataState.class);
    }

    public List<DataState> selectByCodeList(final Collection<String> codeList){
        Query query = new Query();
        query.addCriteria(Criteria.where("code").in(codeList));
        return mongoMultiVersionsRepositoryDecorator.find(query, DataState.class);
    }

    public void save(DataState dataState) {
        mongoMultiVersionsRepositoryDecorator.save(dataState);
    }

    public void insert(DataState dataState) {
        mongoMultiVersionsRepositoryDecorator.insert(dataState);
    }


    public List<com.drarenor.athena.mongodb.domain.data.DataState> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, DataState.class);
    }

    public DataState findOne(Query code) {
        return mongoMultiVersionsRepositoryDecorator.findOne(code, DataState.class);

    }

    public void removeMain(Query byId) {
        mongoMultiVersionsRepositoryDecorator.removeMain(byId, DataState.class);
    }

    public DeleteResult deleteByCode(Query query) {
        // The DeleteResult is returned so callers can read getDeletedCount to see how many states
        // the query removed.
        return mongoMultiVersionsRepositoryDecorator.delete(query, DataState.class);
    }

    public List<DataState> findByCodes(Collection<String> codes) {
        Query query = new Query(Criteria.where("code").in(codes));
        return mongoMultiVersionsRepositoryDecorator.find(query, DataState.class);
    }

    public List<DataState> findByCodesAndGroupCode(Set<String> codes, String groupCode) {
        // Both conditions must hold; a null groupCode matches states whose groupCode is null or
        // missing, as MongoDB equality on null does.
        Query query = new Query(Criteria.where("code").in(codes).and("groupCode").is(groupCode));
        return mongoMultiVersionsRepositoryDecorator.find(query, DataState.class);
    }
}
