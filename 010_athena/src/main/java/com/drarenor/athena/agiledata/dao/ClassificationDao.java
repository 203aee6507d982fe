package com.drarenor.athena.agiledata.dao;

import cn.hutool.core.collection.CollUtil;

import com.drarenor.athena.agiledata.domain.classification.Classification;
import com.drarenor.athena.agiledata.domain.classification.ClassificationFacetResult;
import com.drarenor.athena.agiledata.dto.classification.ClassificationsByPageRequest;
import com.drarenor.athena.agiledata.dto.classification.ClassificationsByPageResponse;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.FacetOperation;
import org.springframework.data.mongodb.core.aggregation.LookupOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * 敏捷数据 分类Dao
 */
@Slf4j
@Repository
public class ClassificationDao {

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Resource
    private MongoTemplate mongoTemplate;

    /**
     * A record matches on name or on code within the application. When several match, the most
     * recently edited one is returned.
     */
    public Classification getOne(String code, String name, String appCode) {
        Criteria criteria = new Criteria();
        criteria.orOperator(Criteria.where("name").in(name),Criteria.where("code").in(code));
        criteria.and("appCode").is(appCode);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Order.desc("editDate"))).limit(1);
        return mongoMultiVersionsRepositoryDecorator.findOne(query,Classification.class);
    }


    /**
     * Looks up by objectId, not _id. If several records share it, the editDate sort returns the
     * latest edit.
     */
    public Classification getById(String id) {
        Criteria criteria = new Criteria();
        criteria.and("objectId").is(id);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Order.desc("editDate"))).limit(1);
        return mongoMultiVersionsRepositoryDecorator.findOne(query,Classification.class);
    }

    /**
     * pageNum is 0-based here: pageNum 2 with pageSize 10 skips 20 records. Classifications come
     * back ordered by how many scene triggers reference them, most first.
     */
    public ClassificationsByPageResponse getPage(int pageSize, int pageNum, ClassificationsByPageRequest request){
        Criteria criteria = Criteria.where("appCode").is(request.getAppCode());
        if(StringUtils.isNotEmpty(request.getName())) {
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getName()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("name").regex(pattern);
        }
        if(StringUtils.isNotEmpty(request.getCode())) {
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getCode()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("code").regex(pattern);
        }
        AggregationOperation matchOperation = Aggregation.match(criteria);
        // Joins the agiledata_scene_trigger records whose classification.code equals this record's
        // code. b_count is the size of that joined list.
        LookupOperation lookupOperation = Aggregation.lookup("agiledata_scene_trigger", "code", "classification.code", "b_records");
        AggregationOperation addFieldsOperation = Aggregation.project("code")
                .andExpression("size(b_records)")
                .as("b_count");
        AggregationOperation skipOperation = Aggregation.skip((long) pageNum * pageSize);
        AggregationOperation limitOperation = Aggregation.limit(pageSize);
        // Sorting before skip and limit makes pages follow b_count order across the whole result,
        // not within one page.
        AggregationOperation sortOperation = Aggregation.sort(Sort.by(Sort.Order.desc("b_count")));
        // Each facet receives the whole input, so match, lookup and sort run in both facets. Only
        // this data facet is skipped and limited.
        FacetOperation facetOperation = Aggregation.facet(matchOperation, lookupOperation, addFieldsOperation, sortOperation, skipOperation, limitOperation,
                Aggregation.project("code","b_count").andExclude("_id")).as("data");
        // The count facet keeps every match without paging, so the size of its list is the total
        // number of matches.
        FacetOperation countFacet = facetOperation.and(matchOperation, lookupOperation, addFieldsOperation, sortOperation,
                Aggregation.project("code","b_count").andExclude("_id")).as("count");
        Aggregation aggregation = Aggregation.newAggregation(countFacet);
        AggregationResults<ClassificationFacetResult> results = mongoTemplate.aggregate(aggregation,"a", ClassificationFacetResult.class);
        List<ClassificationFacetResult> facetResults = results.getMappedResults();
        // $facet emits a single document, so only the first result is read. Null is returned when
        // there is none.
        if(CollUtil.isEmpty(facetResults)) {
            return null;
        }
        ClassificationFacetResult facetResult = facetResults.get(0);
        List<Classification> data = facetResult.getData();
        // Total counts unpaged matches. For example, 37 matches with pageSize 10 gives total 37
        // and at most 10 items in data.
        long totalCount = facetResult.getCount().size();
        return ClassificationsByPageResponse.builder().total(totalCount).data(data).build();
    }


    /**
     * A blank appCode returns classifications of all applications.
     */
    public List<Classification> getList(String appCode) {
        Criteria criteria = new Criteria();
        if (StringUtils.isNotBlank(appCode)) {
            criteria.and("appCode").is(appCode);
        }
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query,Classification.class);
    }

    /**
     * A blank appCode or empty codes drops that filter, so both empty returns every
     * classification.
     */
    public List<Classification> getList(String appCode, List<String> codes) {
        Criteria criteria = new Criteria();
        if (StringUtils.isNotBlank(appCode)) {
            criteria.and("appCode").is(appCode);
        }
        if (CollUtil.isNotEmpty(codes)) {
            criteria.and("code").in(codes);
        }
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query,Classification.class);
    }

    /**
     * 查询分类list
     * @param appCode
     * @param codes
     * @param names
     * @return
     */
    public List<Classification> getList(String appCode, List<String> codes, List<String> names) {
        // A blank appCode or an empty list drops that filter. When both lists are given, a record
        // must match a code and a name.
        Criteria criteria = new Criteria();
        if (StringUtils.isNotBlank(appCode)) {
            criteria.and("appCode").is(appCode);
        }
        if (CollUtil.isNotEmpty(codes)) {
            criteria.and("code").in(codes);
        }
        if (CollUtil.isNotEmpty(names)) {
            criteria.and("name").in(names);
        }
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query,Classification.class);
    }

    /**
     * 根据code批量查询数据
     * @param codes
     * @return
     */
    public List<Classification> findByCodes(List<String> codes,String appCode) {
        Criteria criteria = new Criteria();
        criteria.and("code").in(codes);
        criteria.and("appCode").is(appCode);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query,Classification.class);
    }

    /**
     * 保存分类
     */
    public void insert(Classification classification) {
        mongoMultiVersionsRepositoryDecorator.insertNotEdit(classification);
    }

    /**
     * 更新记录
     * @param classification
     */
    public void save(Classification classification) {
        mongoMultiVersionsRepositoryDecorator.saveNotSetEdit(classification);
    }

    /**
     * 统计数量
     * @param query
     */
    public long count(Query query){
        return mongoMultiVersionsRepositoryDecorator.count(query,Classification.class);
    }

    /**
     * 查询
     * @param query
     * @return
     */
    public List<Classification> find(Query query){
        return mongoMultiVersionsRepositoryDecorator.find(query,Classification.class);
    }

    public void delete(String id) {
        // Removes by objectId, not _id.
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("objectId").is(id)),Classification.class);
    }

    public void upsert(Classification classification) {
        // appCode plus code identify the record for the upsert.
        mongoMultiVersionsRepositoryDecorator.upsert(new Query(Criteria.where("appCode").is(classification.getAppCode())
                .and("code").is(classification.getCode())), classification, Classification.class);
    }

    public void insertBatch(List<Classification> configList) {
        mongoMultiVersionsRepositoryDecorator.insertAll(configList);
    }
}
