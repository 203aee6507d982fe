/*
 * Reads and writes action metadata documents by building Spring Data Mongo queries and handing
 * each one, with the ActionMetaData class, to the injected multi-repository decorator. Lookups
 * match on actionId, serviceName, application, adpApplication, label and the nested
 * response_object fields. The list and count methods share two helpers: one builds a
 * case-insensitive "contains" match on actionId or actionName, the other on data names. Paged
 * reads sort by _id before applying the Pageable, and several reads leave out the large
 * response_object and request_parameters fields. Each count method builds the same filter as its
 * matching paged select, so the two stay in step.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.UpdateUtils;

import jakarta.annotation.Resource;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Slf4j
@Repository
public class ActionMetadataMongoDao {

    /**
     * Every read, write and count in this class goes through this one decorator, always with
     * ActionMetaData as the entity type.
     */
    @Resource
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    /**
     * 根据条件查询数量
     *
     * @param query 查询条件
     * @return 满足条件的数据条数
     */
    public Long count(Query query) {
        return mongoMultiRepositoryDecorator.count(query, ActionMetaData.class);
    }

    public List<ActionMetaData> find(Query query) {
        return mongoMultiRepositoryDecorator.find(query, ActionMetaData.class);
    }

    public ActionMetaData findByActionId(String actionId) {
        // An exact match on actionId. findOne gives back a single document, or null when none
        // matches.
        Query query = new Query(Criteria.where("actionId").is(actionId));
        return mongoMultiRepositoryDecorator.findOne(query, ActionMetaData.class);
    }

    /**
     * An empty collection makes an $in with no values, which matches no document, so the result is
     * an empty list.
     */
    public List<ActionMetaData> findList(Collection<String> list) {
        Query query = new Query(Criteria.where("actionId").in(list));
        return this.find(query);
    }

    public void insert(ActionMetaData actionMetaData) {
        mongoMultiRepositoryDecorator.insert(actionMetaData);
    }

    public void delete(String actionId) {
        // The filter is built by QueryUtils.findByActionId. All documents it matches are handed to
        // delete, not only the first.
        mongoMultiRepositoryDecorator.delete(QueryUtils.findByActionId(actionId), ActionMetaData.class);
    }

    public void updateById(ActionMetaData actionMetaData) {
        // The document is located by its objectId. updateFirst changes at most one document, using
        // the update that UpdateUtils builds from the given object.
        mongoMultiRepositoryDecorator.updateFirst(QueryUtils.findById(actionMetaData.getObjectId()), UpdateUtils.getUpdate(actionMetaData), ActionMetaData.class);
    }

    public void delete(Query query) {
        mongoMultiRepositoryDecorator.delete(query, ActionMetaData.class);
    }

    public List<ActionMetaData> findByAdpApplication(String adpApplication) {
        Query query = new Query(Criteria.where("adpApplication").is(adpApplication));
        return mongoMultiRepositoryDecorator.find(query, ActionMetaData.class);
    }

    /**
     * 根据action id 查询
     *
     * @param actionId
     * @return
     */
    public ActionMetaData selectByActionId(String actionId) {
        // Builds the same query as findByActionId.
        Query query = new Query(Criteria.where("actionId").is(actionId));
        return mongoMultiRepositoryDecorator.findOne(query, ActionMetaData.class);
    }

    public ActionMetaData selectByActionIdOrServiceName(String value) {
        Criteria criteria = new Criteria();
        // A document matches when either actionId or serviceName equals the value. No sort is set,
        // so if one document matches by actionId and another by serviceName, this code does not
        // decide which one findOne returns.
        criteria.orOperator(Criteria.where("actionId").is(value), Criteria.where("serviceName").is(value));
        return mongoMultiRepositoryDecorator.findOne(new Query(criteria), ActionMetaData.class);
    }


    /**
     * 根据来源应用分页查询出ActionId列表
     * @param application
     * @param pageable
     * @return
     */
    public List<String> selectActionIdByApplicationAndPageable(String application, Pageable pageable) {
        Criteria criteria = Criteria.where("application").is(application);
        Query query = new Query(criteria);
        // A fixed _id order keeps skip/limit paging stable, so pages taken one after another do
        // not overlap or leave gaps.
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);
        Field fields = query.fields();
        // Only actionId is projected, plus _id, which Mongo returns by default. The mapped objects
        // therefore carry nothing but the ids read out below.
        fields.include("actionId");
        return mongoMultiRepositoryDecorator.find(query, ActionMetaData.class).stream()
                .map(ActionMetaData::getActionId).collect(Collectors.toList());
    }

    /**
     * 根据actionId 和 应用来源查询ActionMetaData
     *
     * @param actionId
     * @param application
     * @return
     */
    public ActionMetaData selectByActionIdAndApplication(String actionId, String application) {
        Criteria criteria = Criteria.where("actionId").is(actionId).and("application").is(application);
        return mongoMultiRepositoryDecorator.findOne(new Query(criteria), ActionMetaData.class);
    }

    /**
     * An empty or null condition gives an empty Criteria, which adds no filter and matches every
     * document. Otherwise the condition is wrapped in ".*" on both sides, so it matches anywhere
     * in the text. For example, "order" matches an actionId of "SalesOrder01", because case is
     * ignored.
     */
    @NotNull
    private static Criteria getActionIdOrActionNameCriteria(String condition) {
        Criteria criteria = new Criteria();
        if (StringUtils.isNotEmpty(condition)) {
            // The condition is escaped, so characters such as "." or "*" in it match literally.
            // "s" lets "." match newlines and "i" ignores case.
            condition = ".*" + QueryUtils.escapeRegex(condition) + ".*";
            criteria.orOperator(Criteria.where("actionId").regex(condition, "si"), Criteria.where("actionName").regex(condition, "si"));
        }
        return criteria;
    }

    /**
     * 分页查询基本信息
     *
     * @param condition
     * @param appCodes
     * @param needEsp
     * @param pageable
     * @return
     */
    public List<ActionMetaData> selectBasicInfoByPageable(String condition, List<String> appCodes, Boolean needEsp, String label, Pageable pageable) {
        Criteria criteria = getActionIdOrActionNameCriteria(condition);
        // The application filter sits in its own $and so that it does not clash with the $or the
        // helper may already hold. A document passes when either application or adpApplication is
        // one of appCodes. An empty appCodes list matches nothing.
        criteria.andOperator(new Criteria().orOperator(Criteria.where("application").in(appCodes), Criteria.where("adpApplication").in(appCodes)));
        // needEsp is unboxed here, so it must not be null. When it is false, documents whose
        // application is "espCommon" are dropped.
        if (!needEsp) {
            criteria.and("application").ne("espCommon");
        }
        // The label filter is an exact match, and it is added only when a label is given.
        if (!StringUtils.isEmpty(label)) {
            criteria.and("label").is(label);
        }
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);
        // The two large nested fields are left out of the results, so callers must not rely on
        // them from this method.
        query.fields().exclude("response_object", "request_parameters");
        return mongoMultiRepositoryDecorator.find(query, ActionMetaData.class);
    }

    /**
     * 列表分页查询数量
     *
     * @param condition
     * @param appCodes
     * @param needEsp
     * @return
     */
    public Long countBasicInfoByPageable(String condition, List<String> appCodes, Boolean needEsp, String label) {
        // The filter is built exactly as in the matching selectBasicInfoByPageable, so the count
        // and the pages agree. Keep both in step when either one changes.
        Criteria criteria = getActionIdOrActionNameCriteria(condition);
        criteria.andOperator(new Criteria().orOperator(Criteria.where("application").in(appCodes), Criteria.where("adpApplication").in(appCodes)));
        if (!needEsp) {
            criteria.and("application").ne("espCommon");
        }
        if (!StringUtils.isEmpty(label)) {
            criteria.and("label").is(label);
        }
        return mongoMultiRepositoryDecorator.count(new Query(criteria), ActionMetaData.class);
    }

    /**
     * 列表分页查询数量 排除已经选中的actionId
     *
     * @param condition
     * @param excludeActionIdList
     * @param appCodes
     * @param needEsp
     * @param label
     * @return
     * @param <T>
     */
    public <T> Long countBasicInfoByPageable(String condition, List<String> excludeActionIdList, List<String> appCodes, Boolean needEsp, String label) {
        Criteria criteria = getActionIdOrActionNameCriteria(condition);
        criteria.andOperator(new Criteria().orOperator(Criteria.where("application").in(appCodes), Criteria.where("adpApplication").in(appCodes)));
        // excludeActionIdList must not be null. An empty list adds no exclusion, and a non-empty
        // list removes those actionIds with $not/$in.
        if (!excludeActionIdList.isEmpty()) {
            criteria.and("actionId").not().in(excludeActionIdList);
        }
        if (!needEsp) {
            criteria.and("application").ne("espCommon");
        }
        if (!StringUtils.isEmpty(label)) {
            criteria.and("label").is(label);
        }
        return mongoMultiRepositoryDecorator.count(new Query(criteria), ActionMetaData.class);
    }


    /**
     * 根据excludeActionIdList列表 分页获取 action_metadata列表
     *
     * @param condition
     * @param excludeActionIdList
     * @param appCodes
     * @param needEsp
     * @param label
     * @param pageable
     * @param <T>
     * @return
     */
    public <T> List<ActionMetaData> selectBasicInfoByPageable(String condition, List<String> excludeActionIdList, List<String> appCodes,
                                                        Boolean needEsp, String label, Pageable pageable) {
        // The filter matches the five-argument countBasicInfoByPageable, so the count and the
        // pages agree.
        Criteria criteria = getActionIdOrActionNameCriteria(condition);
        criteria.andOperator(new Criteria().orOperator(Criteria.where("application").in(appCodes), Criteria.where("adpApplication").in(appCodes)));
        if (!excludeActionIdList.isEmpty()) {
            criteria.and("actionId").not().in(excludeActionIdList);
        }
        if (!needEsp) {
            criteria.and("application").ne("espCommon");
        }
        if (!StringUtils.isEmpty(label)) {
            criteria.and("label").is(label);
        }
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);
        query.fields().exclude("response_object", "request_parameters");
        return mongoMultiRepositoryDecorator.find(query, ActionMetaData.class);
    }

    /**
     * 根据应用查询基本信息
     *
     * @param condition
     * @param appCode
     * @return
     */
    public List<ActionMetaData> selectBasicInfoByApplication(String condition, String appCode) {
        Criteria criteria = getActionIdOrActionNameCriteria(condition);
        // There is no paging here. Every matching document of one application is returned, ordered
        // by _id and without the large nested fields.
        criteria.and("application").is(appCode);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.fields().exclude("response_object", "request_parameters");
        return mongoMultiRepositoryDecorator.find(query, ActionMetaData.class);
    }

    /**
     * A null condition becomes the literal text "null" in the pattern. The condition is escaped,
     * so its whitespace and other characters are matched as typed.
     */
    private Criteria matchDataName(String condition) {
        // The "six" options mean "." also matches newlines, case is ignored, and the pattern is
        // read in extended mode. A condition of "qty" becomes a contains-match, so a data_name of
        // "OrderQTY" matches.
        condition = ".*" + QueryUtils.escapeRegex(String.valueOf(condition)) + ".*";
        Criteria criteria = new Criteria();
        // 模糊匹配 response_object.field 中的 data_name、actionId 或 response_object.data_name
        Criteria cri = Criteria.where("data_name").regex(condition, "six");
        // elemMatch needs a single element of response_object.field to carry a matching data_name.
        // That element's other fields are not checked.
        criteria.orOperator(Criteria.where("response_object.field").elemMatch(cri), Criteria.where("actionId").regex(condition, "six"), Criteria.where("response_object.data_name").regex(condition, "six"));
        return criteria;
    }

    /**
     * 根据数据名称分页查询
     *
     * @param condition
     * @return
     */
    public List<ActionMetaData> selectActionByDataNamePageable(String condition, List<String> excludeActionIds, Pageable pageable) {
        Criteria criteria = matchDataName(condition);
        if (!excludeActionIds.isEmpty()) {
            // excludeActionIds must not be null, because isEmpty is called on it directly. A
            // non-empty list drops those actionIds with $nin.
            criteria.and("actionId").nin(excludeActionIds);
        }
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);
        return mongoMultiRepositoryDecorator.find(query, ActionMetaData.class);
    }

    /**
     * 根据fullPaths列表，查询动作列表
     * 使用排除的ActionId列表
     *
     * @param fullPaths
     * @return
     */
    public List<ActionMetaData> selectActionByFullPathsWithExcludeActionIds(List<String> excludeActionIds, List<String> fullPaths) {
        Criteria criteria = new Criteria();
        // Here CollectionUtils.isEmpty accepts null as well as empty, and either one skips the
        // exclusion.
        if (!CollectionUtils.isEmpty(excludeActionIds)) {
            criteria.and("actionId").nin(excludeActionIds);
        }
        // 精确匹配 response_object.fullPath 或 response_object.field 中的 fullPath
        Criteria cri = Criteria.where("fullPath").in(fullPaths);
        // An empty fullPaths list matches nothing in either branch, so the result is empty. There
        // is no paging, and the whole result comes back sorted by _id.
        criteria.orOperator(Criteria.where("response_object.fullPath").in(fullPaths), Criteria.where("response_object.field").elemMatch(cri));
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        return mongoMultiRepositoryDecorator.find(query, ActionMetaData.class);
    }

    /**
     * 根据数据名称查询数量
     *
     * @param condition
     * @return
     */
    public Long countActionByDataName(String condition, List<String> excludeActionIds) {
        // This uses the same filter as selectActionByDataNamePageable, without the paging, so it
        // counts every matching document.
        Criteria criteria = matchDataName(condition);
        if (!excludeActionIds.isEmpty()) {
            criteria.and("actionId").nin(excludeActionIds);
        }
        Query query = new Query(criteria);
        return mongoMultiRepositoryDecorator.count(query, ActionMetaData.class);
    }


    /**
     * 根据活动Id列表，查询出活动基本信息列表
     * 对数据量很大的 字段进行排除。
     * @param actionIds
     * @return
     */
    public List<ActionMetaData> selectBasicInfoByActionIds(List<String> actionIds) {
        Criteria criteria = Criteria.where("actionId").in(actionIds);
        Query query = new Query(criteria);
        // Like the other basic-info reads, this leaves out the large nested fields. An empty
        // actionIds list returns an empty list.
        query.fields().exclude("response_object", "request_parameters");
        return mongoMultiRepositoryDecorator.find(query, ActionMetaData.class);
    }

    public void delete(ActionMetaData actionMetaData) {
        mongoMultiRepositoryDecorator.delete(actionMetaData);
    }

    /**
     * 根据应用编码查询对应的所有actionId
     * 只包含actionId字段
     * @param appCode
     * @return
     */
    public List<String> selectAllActionIdByApplication(String appCode) {
        Criteria criteria = Criteria.where("application").is(appCode);
        Query query = new Query(criteria);
        // This reads the same projection as selectActionIdByApplicationAndPageable, but without
        // paging or sorting, so it returns every actionId of the application.
        query.fields().include("actionId");
        return mongoMultiRepositoryDecorator.find(query, ActionMetaData.class).stream()
                .map(ActionMetaData::getActionId)
                .collect(Collectors.toList());
    }

    /**
     * 根据DataName条件和个案来源应用查询出活动列表
     *
     * @param condition             需要查询的DataName
     * @param individualCaseAppCode 个案应用code
     * @return
     */
    public List<ActionMetaData> selectActionByDataNameAndApplication(String condition, String individualCaseAppCode) {
        Criteria criteria = matchDataName(condition);
        // The application condition is a top-level field beside the data-name $or, so both must
        // hold.
        criteria.and("application").is(individualCaseAppCode);
        return mongoMultiRepositoryDecorator.find(new Query(criteria), ActionMetaData.class);
    }

    /**
     * 根据个案应用Code和fullPaths列表，查询存在其中的活动列表
     *
     * @param individualCaseAppCode 个案应用Code
     * @param fullPaths            待查询的fullPaths
     * @return
     */
    public List<ActionMetaData> selectActionByApplicationAndFullPaths(String individualCaseAppCode, List<String> fullPaths) {
        Criteria criteria = Criteria.where("application").is(individualCaseAppCode);
        // 精确匹配 response_object.fullPath 或 response_object.field 中的 fullPath
        Criteria cri = Criteria.where("fullPath").in(fullPaths);
        // A document must belong to the given application and also match at least one of the two
        // fullPath checks.
        criteria.orOperator(Criteria.where("response_object.fullPath").in(fullPaths), Criteria.where("response_object.field").elemMatch(cri));
        return mongoMultiRepositoryDecorator.find(new Query(criteria), ActionMetaData.class);
    }

    public void save(ActionMetaData resActionMetaData) {
        mongoMultiRepositoryDecorator.save(resActionMetaData);
    }

    /**
     * This calls the same decorator delete as delete(ActionMetaData).
     */
    public void remove(ActionMetaData actionMetaData) {
        mongoMultiRepositoryDecorator.delete(actionMetaData);
    }

    /**
     * 根据actionId查询非EspAction或存在adpApplication的活动
     * @param actionId
     * @return
     */
    public ActionMetaData findByActionIdAndAdpApplication(String actionId) {
        Criteria criteria = new Criteria();
        // The actionId must match, and then either label is not "EspAction" or adpApplication
        // exists. In Mongo, $ne also matches documents that have no label field at all.
        criteria.orOperator(Criteria.where("actionId").is(actionId)
                        .and("label").ne("EspAction"),
                Criteria.where("actionId").is(actionId)
                        .and("adpApplication").exists(true));
        Query query = new Query(criteria);
        return mongoMultiRepositoryDecorator.findOne(query, ActionMetaData.class);
    }

    /**
     * 根据actionId集合获取actionId和应用编码（排除EspAction）
     * @param actionIds
     * @return
     */
    public List<ActionMetaData> selectActionIdByActionsExcludeEsp(Collection<String> actionIds) {
        Criteria criteria = Criteria.where("actionId").in(actionIds);
        criteria.and("label").ne("EspAction");
        Query query= new Query(criteria);
        // Only actionId and application are projected, plus _id by default. All other fields of
        // the returned objects are left empty.
        query.fields().include("actionId").include("application");
        return mongoMultiRepositoryDecorator.find(query, ActionMetaData.class);
    }
}
