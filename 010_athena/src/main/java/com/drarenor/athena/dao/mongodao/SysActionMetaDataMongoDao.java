/*
 * Queries and maintains SysActionMetaData through the primary repository decorator. Two private
 * builders, espActionByDataName and actionIdOrName, each feed both a count method and a pageable
 * find, so a page and its total come from the same criteria. Text searches quote the input with
 * Pattern.quote and match it case-insensitively as a substring. The basic-info reads load only
 * five fields.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.action.SysActionMetaData;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * The platform's own action metadata.
 */
@Repository
public class SysActionMetaDataMongoDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public List<SysActionMetaData> find(Query query) {
        return mongoPrimaryRepositoryDecorator.find(query, SysActionMetaData.class);
    }

    public void save(ActionMetaData entity) {
        mongoPrimaryRepositoryDecorator.save(entity);
    }

    public void deleteByAdpApplication(String adpApplication) {
        mongoPrimaryRepositoryDecorator.delete(new Query(Criteria.where("adpApplication").is(adpApplication)), SysActionMetaData.class);
    }

    public SysActionMetaData selectByActionId(String actionId) {
        return mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("actionId").is(actionId)), SysActionMetaData.class);
    }

    private Criteria espActionByDataName(String dataName) {
        // The label condition always applies. A blank or null dataName adds nothing, so every
        // EspAction matches.
        Criteria criteria = Criteria.where("label").is("EspAction");
        if (StringUtils.isNotBlank(dataName)) {
            // Pattern.quote makes the text literal and "i" ignores case. For example, dataName
            // "a.b" matches "XA.BY" but not "axb".
            criteria.and("dataName").regex(Pattern.quote(dataName), "i");
        }
        return criteria;
    }

    public Long countEspActionByDataName(String dataName) {
        return mongoPrimaryRepositoryDecorator.count(new Query(espActionByDataName(dataName)), SysActionMetaData.class);
    }

    public List<SysActionMetaData> selectEspActionByDataNamePageable(String dataName, Pageable pageable) {
        // with(pageable) adds skip, limit and any sort from the pageable. For example, page 2 of
        // size 20 skips 40 documents and returns at most 20.
        return mongoPrimaryRepositoryDecorator.find(new Query(espActionByDataName(dataName)).with(pageable), SysActionMetaData.class);
    }

    /**
     * At most limit actions whose id or name contains the text, with their basic fields.
     */
    public List<SysActionMetaData> selectBasicInfoLimit(String text, int limit) {
        // String.valueOf turns a null text into the four letters null, which are then searched for
        // literally. A match in either field is enough because of the $or.
        Query query = new Query(new Criteria().orOperator(Criteria.where("actionId").regex(Pattern.quote(String.valueOf(text)), "i"),
                Criteria.where("actionName").regex(Pattern.quote(String.valueOf(text)), "i"))).limit(limit);
        // Only these fields, plus the id unless it is excluded, are loaded, so other properties of
        // the returned objects stay at their defaults.
        query.fields().include("actionId", "actionName", "label", "serviceName", "provider");
        return mongoPrimaryRepositoryDecorator.find(query, SysActionMetaData.class);
    }

    /**
     * Actions whose id or name contains the text (any action for a blank text).
     */
    private Criteria actionIdOrName(String text) {
        // A blank text yields an empty Criteria, so the count and the page cover all actions.
        return StringUtils.isBlank(text) ? new Criteria() : new Criteria().orOperator(
                Criteria.where("actionId").regex(Pattern.quote(text), "i"), Criteria.where("actionName").regex(Pattern.quote(text), "i"));
    }

    public Long countByActionIdOrName(String text) {
        return mongoPrimaryRepositoryDecorator.count(new Query(actionIdOrName(text)), SysActionMetaData.class);
    }

    public List<SysActionMetaData> selectByActionIdOrNamePageable(String text, Pageable pageable) {
        return mongoPrimaryRepositoryDecorator.find(new Query(actionIdOrName(text)).with(pageable), SysActionMetaData.class);
    }

    /**
     * ESP actions whose response object, or one of its fields, has one of the full paths.
     */
    public List<SysActionMetaData> selectEspActionByFullPath(List<String> fullPaths) {
        // orOperator is called on the label criterion, so the label must equal EspAction and at
        // least one branch must hold. Either the response object's own fullPath is listed, or some
        // element of its field array has a listed fullPath.
        Criteria criteria = Criteria.where("label").is("EspAction").orOperator(Criteria.where("response_object.fullPath").in(fullPaths),
                Criteria.where("response_object.field").elemMatch(Criteria.where("fullPath").in(fullPaths)));
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria), SysActionMetaData.class);
    }

    public List<SysActionMetaData> selectBasicInfoPlatformApiByActionIds(List<String> actionIds) {
        Query query = new Query(Criteria.where("actionId").in(actionIds));
        // Uses the same projection as selectBasicInfoLimit, but selects by exact actionId with $in
        // and applies no limit.
        query.fields().include("actionId", "actionName", "label", "serviceName", "provider");
        return mongoPrimaryRepositoryDecorator.find(query, SysActionMetaData.class);
    }
}
