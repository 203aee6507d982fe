/*
 * Stores and reads Favourite documents and template snapshot data through
 * MongoPrimaryRepositoryDecorator. Favourite lists filter by tenant, user, category and the type
 * values "public" and "private", and load a projection of display fields. The update...Snapshot
 * methods first remove a template's entries from a *_snapshot collection, then batch-insert the
 * new list into a named collection while CurThreadInfoUtils holds the template id.
 */
package com.drarenor.athena.dao.mongodao.favourite;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.mongodb.domain.data.DataGroupSnapshot;
import com.drarenor.athena.mongodb.domain.favourite.Favourite;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import io.jsonwebtoken.lang.Assert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class FavouriteMongoDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public void insert(Favourite favourite) {
        mongoPrimaryRepositoryDecorator.insert(favourite);
    }

    /**
     * Returns the tenant's public favourites in the category from any user, plus the given user's
     * own private ones, ordered by editDate descending. Only the six listed fields and _id are
     * loaded.
     */
    @Deprecated
    public List<Favourite> selectPublicByTenantIdAndCategory(String tenantId, String category, Long userId) {
        Criteria criteria=new Criteria();
        criteria.orOperator(Criteria.where("tenantId").is(tenantId).and("category").is(category).and("type").is("public"),Criteria.where("userId").is(userId).and("tenantId").is(tenantId).and("category").is(category).and("type").is("private"));
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.DESC,"editDate"));
        Field fields = query.fields();
        fields.include("code");
        fields.include("name");
        fields.include("description");
        fields.include("lang");
        fields.include("type");
        fields.include("application");
        return mongoPrimaryRepositoryDecorator.find(query,Favourite.class);
    }

    public Favourite selectByCode(String code) {
        Criteria criteria = Criteria.where("code").is(code);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.findOne(query, Favourite.class);
    }

    public void save(Favourite favourite) {
        mongoPrimaryRepositoryDecorator.save(favourite);
    }

    /**
     * Both $or branches fix the same user, tenant and category and differ only in type, so this
     * returns the user's own public and private favourites. Other type values are left out.
     */
    public List<Favourite> selectAllTypeByTenantIdAndUserIdAndCategory(String tenantId, Long userId, String category) {
        Criteria criteria =new Criteria();
        criteria.orOperator(Criteria.where("userId").is(userId).and("tenantId").is(tenantId).and("category").is(category).and("type").is("public"),Criteria.where("userId").is(userId).and("tenantId").is(tenantId).and("category").is(category).and("type").is("private"));
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.DESC,"createDate"));
        Field fields = query.fields();
        fields.include("code");
        fields.include("name");
        fields.include("description");
        fields.include("lang");
        fields.include("type");
        fields.include("application");
        return mongoPrimaryRepositoryDecorator.find(query,Favourite.class);
    }
    /**
     * This query is not limited by tenant or user, and unlike the other list queries it also loads
     * attachment.
     */
    public List<Favourite> selectByTypeAndCategory(String type, String category) {
        Criteria criteria = Criteria.where("type").is(type).and("category").is(category);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.DESC,"createDate"));
        Field fields = query.fields();
        fields.include("code");
        fields.include("name");
        fields.include("description");
        fields.include("lang");
        fields.include("type");
        fields.include("application");
        fields.include("attachment");
        return mongoPrimaryRepositoryDecorator.find(query, Favourite.class);
    }

    /**
     * Returns the tenant's public favourites in the category whose userId differs from the
     * caller's. $ne also matches documents that lack a userId.
     */
    public List<Favourite> selectPublicByTenantIdAndCategory(String tenantId, Long userId, String category) {
        Criteria criteria = Criteria.where("tenantId").is(tenantId).and("category").is(category).and("type").is("public").and("userId").ne(userId);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.DESC,"createDate"));
        Field fields = query.fields();
        fields.include("code");
        fields.include("name");
        fields.include("description");
        fields.include("lang");
        fields.include("type");
        fields.include("application");
        return mongoPrimaryRepositoryDecorator.find(query,Favourite.class);
    }

    /**
     * Matches on both application and templateId, whereas saveDataGroupSnapshot looks up by
     * templateId alone.
     */
    public DataGroupSnapshot selectDataGroupSnapshotByApplicationAndTemplateId(String application, String templateId) {
        Criteria criteria=Criteria.where("application").is(application).and("templateId").is(templateId);
        return mongoPrimaryRepositoryDecorator.findOne(new Query(criteria).limit(1),DataGroupSnapshot.class);
    }

    public void insertDataGroupSnapshot(DataGroupSnapshot newDataGroup) {
        mongoPrimaryRepositoryDecorator.insert(newDataGroup);
    }
    public void saveDataGroupSnapshot(String templateId, JSONObject content) {
        Criteria criteria = Criteria.where("templateId").is(templateId);
        Query query = new Query(criteria);
        DataGroupSnapshot dataGroupSnapshot = mongoPrimaryRepositoryDecorator.findOne(query, DataGroupSnapshot.class);
        // If no snapshot exists for the templateId, Assert.notNull throws and nothing is saved.
        Assert.notNull(dataGroupSnapshot,"dataGroupSnapshot not exist");
        // A new map replaces any existing relationshipData, so earlier keys are dropped.
        // autoLayout is always true, and cells holds the content's cellList, or an empty list when
        // content is null or has no cellList.
        Map<String,Object> relationshipData=new HashMap<>();
        // The map is attached before it is filled; because the snapshot holds the same reference,
        // the later puts still reach the save.
        dataGroupSnapshot.setRelationshipData(relationshipData);
        relationshipData.put("autoLayout",true);
        if (content!=null&&content.containsKey("cellList")){
            relationshipData.put("cells",content.get("cellList"));
        }else {
            relationshipData.put("cells", Collections.EMPTY_LIST);
        }
        mongoPrimaryRepositoryDecorator.save(dataGroupSnapshot);
    }

    /**
     * Pages through one category, oldest first; for example, skip 20 and limit 10 return the 21st
     * to 30th favourites by createDate. skip and limit are unboxed, so a null for either throws a
     * NullPointerException.
     */
    public List<Favourite> selectByCategory(String dtdCategory, Integer skip, Integer limit) {
        Criteria criteria=Criteria.where("category").is(dtdCategory);
        Query query = new Query(criteria).with(Sort.by(Sort.Direction.ASC, "createDate")).skip(skip).limit(limit);
        return mongoPrimaryRepositoryDecorator.find(query,Favourite.class);
    }

    /**
     * The incoming collection is copied into a new ArrayList, and that list is what is passed to
     * insertAll with the target collection name.
     */
    public void batchInsert(Collection<Object> value, String collectionName) {
        ArrayList<Object> res = new ArrayList<>();
        res.addAll(value);
        mongoPrimaryRepositoryDecorator.insertAll(collectionName, res);
    }

    public void remove(String templateId,String collection){
        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("templateId").is(templateId)),collection);
    }

    /**
     * Old entries are removed from actionMetadata_snapshot first, so an empty list leaves the
     * template with no snapshot entries. A null list throws on isEmpty only after that removal has
     * run.
     */
    public void updateActionMetaDataSnapshot(List actionList, String templateId) {
        remove(templateId,"actionMetadata_snapshot");
        if(actionList.isEmpty()){
            return;
        }
        // The template id is set through CurThreadInfoUtils only around the batch insert into
        // actionMetadata. The finally block clears it even when the insert throws, so it is not
        // left set afterwards.
        CurThreadInfoUtils.setTemplateId(templateId);
        try{
            batchInsert(actionList,"actionMetadata");
        }finally {
            CurThreadInfoUtils.removeTemplateId();
        }
    }

    /**
     * Follows the same remove-then-insert order as updateActionMetaDataSnapshot, for
     * transformActionRule_snapshot and transformActionRule.
     */
    public void updateTransformActionRuleSnapshot(List transformActionRuleList, String templateId) {
        remove(templateId,"transformActionRule_snapshot");
        if(transformActionRuleList.isEmpty()){
            return;
        }
        CurThreadInfoUtils.setTemplateId(templateId);
        try{
            batchInsert(transformActionRuleList,"transformActionRule");
        }finally {
            CurThreadInfoUtils.removeTemplateId();
        }

    }

    /**
     * Follows the same pattern again, for actionFieldRelation_snapshot and actionFieldRelation.
     */
    public void updateActionFieldRelationSnapshot(List actionFieldRelationList, String templateId) {
        remove(templateId,"actionFieldRelation_snapshot");
        if(actionFieldRelationList.isEmpty()){
            return;
        }
        CurThreadInfoUtils.setTemplateId(templateId);
        try{
            batchInsert(actionFieldRelationList,"actionFieldRelation");
        }finally {
            CurThreadInfoUtils.removeTemplateId();
        }
    }
}
