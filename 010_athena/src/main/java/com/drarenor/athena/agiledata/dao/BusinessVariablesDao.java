package com.drarenor.athena.agiledata.dao;

import com.drarenor.athena.agiledata.constant.SourceEnum;
import com.drarenor.athena.agiledata.domain.businessVariables.BusinessVariables;
import com.drarenor.athena.agiledata.domain.businessVariables.BusinessVariablesPageRequest;
import com.drarenor.athena.agiledata.synonym.domain.po.PageVo;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import jakarta.annotation.Resource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * 敏捷数据 业务变量Dao
 */
@Slf4j
@Repository
public class BusinessVariablesDao {

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;


    /**
     * Builds one filter from every non-empty field of the request, counts all matches, then
     * returns a single page. pageNum is 1-based, and pageNum and pageSize must be non-null because
     * they are unboxed for the skip.
     */
    public PageVo<BusinessVariables> getBusinessVariablesPage(BusinessVariablesPageRequest request){
        PageVo<BusinessVariables> businessVariablesPageVo = new PageVo<>();

        Integer pageNum = request.getPageNum();
        Integer pageSize = request.getPageSize();
        Criteria criteria = new Criteria();

        if (StringUtils.isNotBlank(request.getAppCode())) {
            criteria.and("appCode").is(request.getAppCode());
        }
        if(StringUtils.isNotEmpty(request.getData_name())){
            // Pattern.quote makes the input literal, so characters like "." or "*" match
            // themselves. The result is a case-insensitive contains match, and the other text
            // filters below use the same form.
            Pattern patternCode = Pattern.compile("^.*" + Pattern.quote(request.getData_name()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("data_name").regex(patternCode);
        }
        if(StringUtils.isNotEmpty(request.getData_type())){
            criteria.and("data_type").is(request.getData_type());
        }
        if(StringUtils.isNotEmpty(request.getDescription())){
            Pattern patternName = Pattern.compile("^.*" + Pattern.quote(request.getDescription()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("description").regex(patternName);
        }
        if (StringUtils.isNotEmpty(request.getName())) {
            Pattern patternName = Pattern.compile("^.*" + Pattern.quote(request.getName()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("name").regex(patternName);
        }
        if (request.getOperationTag() != null) {
            criteria.and("operationTag").is(request.getOperationTag());
        }
        if (StringUtils.isNotEmpty(request.getSource())) {
            criteria.and("source").is(request.getSource());
        }

        // The range applies only when both bounds are given; a single start or end is ignored.
        // Both bounds are inclusive.
        if (StringUtils.isNotEmpty(request.getCreateDateStart()) && StringUtils.isNotEmpty(request.getCreateDateEnd())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Times are read as UTC in "yyyy-MM-dd HH:mm:ss". Any other shape fails the parse and
            // is rethrown as BusinessException.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            Date beginDate, endDate;
            try {
                beginDate = sdf.parse(request.getCreateDateStart());
                endDate = sdf.parse(request.getCreateDateEnd());
            } catch (ParseException e) {
                throw new BusinessException("日期解析异常");
            }
            // A Criteria accepts each key only once, so both createDate bounds go in one clause
            // instead of two and("createDate") calls.
            criteria.andOperator(Criteria.where("createDate").gte(beginDate),
                    Criteria.where("createDate").lte(endDate));
        }

        if (StringUtils.isNotEmpty(request.getEditDateStart()) && StringUtils.isNotEmpty(request.getEditDateEnd())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            Date beginDate, endDate;
            try {
                beginDate = sdf.parse(request.getEditDateStart());
                endDate = sdf.parse(request.getEditDateEnd());
            } catch (ParseException e) {
                throw new BusinessException("日期解析异常");
            }
            // The same inclusive range as createDate, written as one chained clause on editDate.
            criteria.and("editDate").gte(beginDate).lte(endDate);
        }

        if (StringUtils.isNotEmpty(request.getCreateBy())) {
            Pattern patternDesc = Pattern.compile("^.*" + Pattern.quote(request.getCreateBy()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("createBy").regex(patternDesc);
        }
        if (StringUtils.isNotEmpty(request.getEditBy())) {
            Pattern patternDesc = Pattern.compile("^.*" + Pattern.quote(request.getEditBy()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("editBy").regex(patternDesc);
        }
        Query query = new Query(criteria);
        // The count is taken before skip and limit, so it covers all pages.
        long count = mongoMultiVersionsRepositoryDecorator.count(query,BusinessVariables.class);

        // _id breaks ties between equal createDate values so page order stays stable. For example,
        // pageNum 3 with pageSize 10 skips 20 records and returns the next 10.
        query.with(Sort.by(Sort.Direction.DESC, "createDate","_id")).skip((pageNum - 1) * pageSize).limit(pageSize);
        List<BusinessVariables> triggers = mongoMultiVersionsRepositoryDecorator.find(query,BusinessVariables.class);
        businessVariablesPageVo.setList(triggers);
        businessVariablesPageVo.setTotalPage((int) count);
        return businessVariablesPageVo;
    }

    /**
     * Only appCode and source of the request are used. Blank values drop that filter, so both
     * blank returns every record.
     */
    public List<BusinessVariables> getList(BusinessVariablesPageRequest request){
        Criteria criteria = new Criteria();
        if (StringUtils.isNotBlank(request.getAppCode())) {
            criteria.and("appCode").is(request.getAppCode());
        }
        if(StringUtils.isNotBlank(request.getSource())){
            criteria.and("source").is(request.getSource());
        }

        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query,BusinessVariables.class);
    }

    /**
     * A blank appCode returns records of all applications.
     */
    public List<BusinessVariables> getList(String appCode){
        Criteria criteria = new Criteria();
        if (StringUtils.isNotBlank(appCode)) {
            criteria.and("appCode").is(appCode);
        }
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query,BusinessVariables.class);
    }

    /***
     * 不分应用code，查询全部
     * @return
     */
    public List<BusinessVariables> getAll() {
        Criteria criteria = new Criteria();
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query,BusinessVariables.class);
    }

    /**
     * Items are saved one at a time. A failure partway leaves the earlier items already saved.
     */
    public void batchSave(List<BusinessVariables> businessVariables) {
        businessVariables.forEach(x->{
            mongoMultiVersionsRepositoryDecorator.saveNotSetEdit(x);
        });
    }

    public void insertBusinessVariables(BusinessVariables businessVariables) {
        mongoMultiVersionsRepositoryDecorator.insert(businessVariables);
    }

    public void updateBusinessVariables(BusinessVariables businessVariables) {
        mongoMultiVersionsRepositoryDecorator.saveNotSetEdit(businessVariables);
    }

    public void deleteBusinessVariables(String id) {
        Criteria criteria = new Criteria();
        // A null or empty id is a no-op.
        if(StringUtils.isEmpty(id)){
            return;
        }
        criteria.and("id").is(id);
        Query query = new Query(criteria);
        mongoMultiVersionsRepositoryDecorator.remove(query,BusinessVariables.class);
    }

    /**
     * Matches only CUSTOM-source variables.
     */
    public BusinessVariables findByName(String name,String appCode) {
        Criteria criteria = new Criteria();
        criteria.and("name").is(name);
        criteria.and("appCode").is(appCode);
        criteria.and("source").is(SourceEnum.CUSTOM.getType());
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query,BusinessVariables.class);
    }

    /**
     * The name argument is compared against data_name, for any source.
     */
    public BusinessVariables findByField(String name,String appCode) {
        Criteria criteria = new Criteria();
        criteria.and("data_name").is(name);
        criteria.and("appCode").is(appCode);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query,BusinessVariables.class);
    }

    public List<BusinessVariables> find(Query query){
        return mongoMultiVersionsRepositoryDecorator.find(query,BusinessVariables.class);
    }

    public List<BusinessVariables> findByIds(List<String> ids) {
        Criteria criteria = new Criteria();
        criteria.and("id").in(ids);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, BusinessVariables.class);
    }

    public List<BusinessVariables> findByDataNameOrCodes(List<String> dataNames,String appCode) {
        Criteria criteria = new Criteria();
        // Each value in dataNames may match either data_name or code. Results are limited to
        // CUSTOM source within the given application.
        criteria.orOperator(Criteria.where("data_name").in(dataNames),Criteria.where("code").in(dataNames));
        criteria.and("appCode").is(appCode);
        criteria.and("source").is(SourceEnum.CUSTOM.getType());
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query,BusinessVariables.class);
    }

    public List<BusinessVariables> findByNames(List<String> dataNames,List<String> names,String appCode) {
        Criteria criteria = new Criteria();
        // A record matches if its data_name is in dataNames or its name is in names. Source is not
        // restricted.
        criteria.orOperator(Criteria.where("data_name").in(dataNames),Criteria.where("name").in(names));
        criteria.and("appCode").is(appCode);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query,BusinessVariables.class);
    }

    /**
     * appCode plus data_name identify the record for the upsert.
     */
    public void upsert(BusinessVariables businessVariables) {
        mongoMultiVersionsRepositoryDecorator.upsert(new Query(Criteria.where("appCode").is(businessVariables.getAppCode())
                .and("data_name").is(businessVariables.getData_name())),businessVariables,BusinessVariables.class);
    }
}
