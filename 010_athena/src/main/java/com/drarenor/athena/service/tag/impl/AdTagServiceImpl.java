/*
 * Stores and queries tags through the multi-version Mongo decorator, matching on the numeric id
 * field rather than the Mongo object id. Private queries come from privateCriteria, which excludes
 * common tags, fixes task and type, splits on openWindow and then passes the criteria to
 * containing for the optional text filter. fuzzySearch uses containing alone on an empty criteria.
 */
package com.drarenor.athena.service.tag.impl;

import com.drarenor.athena.mongodb.domain.tag.AdTag;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.tag.AdTagService;
import com.drarenor.athena.utils.SnowFlake;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Tags (collection "adTag" of the branch's database), identified by a numeric id. Common tags are
 * shared (by category); private ones belong to a task, a type and whether they serve an open window.
 */
@Service
public class AdTagServiceImpl implements AdTagService {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Override
    public AdTag insert(AdTag adTag) {
        // Clears the object id, so a tag that was read earlier is stored as a new document rather
        // than carrying its old object id.
        adTag.setObjectId(null);
        // The numeric id comes from the SnowFlake singleton and replaces any id the caller set.
        adTag.setId(SnowFlake.getInstance().newId());
        return mongoMultiVersionsRepositoryDecorator.insert(adTag);
    }

    @Override
    public void insertHasId(AdTag adTag) {
        adTag.setObjectId(null);
        mongoMultiVersionsRepositoryDecorator.insert(adTag);
    }

    @Override
    public void upsert(AdTag adTag) {
        // Looks up by numeric id and copies the stored object id across, so save targets that
        // document; with no match the object id becomes null and save stores a new one.
        AdTag stored = findByTagId(adTag.getId());
        adTag.setObjectId(stored == null ? null : stored.getObjectId());
        mongoMultiVersionsRepositoryDecorator.save(adTag);
    }

    @Override
    public void delete(List<Long> ids) {
        // One query removes every tag whose id is in the list; an empty list matches nothing.
        mongoMultiVersionsRepositoryDecorator.delete(new Query(Criteria.where("id").in(ids)), AdTag.class);
    }

    @Override
    public AdTag findByTagId(Long id) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("id").is(id)), AdTag.class);
    }

    @Override
    public List<AdTag> findByCode(String code) {
        return find(Criteria.where("code").is(code));
    }

    @Override
    public List<AdTag> findByTaskCode(String taskCode) {
        return find(Criteria.where("taskCode").is(taskCode));
    }

    @Override
    public List<AdTag> findByApplicationCode(String applicationCode) {
        return find(Criteria.where("applicationCode").is(applicationCode));
    }

    @Override
    public List<AdTag> findCommon(String category) {
        // With category null the filter is common alone, so all common tags come back; otherwise
        // both conditions must hold.
        Criteria criteria = Criteria.where("common").is(true);
        if (category != null) {
            criteria.and("category").is(category);
        }
        return find(criteria);
    }

    @Override
    public List<AdTag> findPrivate(String taskCode, String type, Boolean openWindow) {
        return find(privateCriteria(taskCode, type, null, openWindow));
    }

    @Override
    public List<AdTag> findTaskTags(String taskCode, String type, String condition, Integer pageSize, Integer offset, Boolean openWindow) {
        // offset and pageSize are unboxed for skip and limit, so both must be non-null. Example:
        // offset 20 and pageSize 10 return the 21st to 30th match.
        Query query = new Query(privateCriteria(taskCode, type, condition, openWindow)).skip(offset).limit(pageSize);
        return mongoMultiVersionsRepositoryDecorator.find(query, AdTag.class);
    }

    @Override
    public Long findTaskTagsCount(String taskCode, String type, String condition, Integer pageSize, Integer offset, Boolean openWindow) {
        // Uses the same criteria without skip or limit, so pageSize and offset are ignored and the
        // count covers every page.
        return mongoMultiVersionsRepositoryDecorator.count(new Query(privateCriteria(taskCode, type, condition, openWindow)), AdTag.class);
    }

    @Override
    public List<AdTag> fuzzySearch(String condition) {
        return find(containing(new Criteria(), condition));
    }

    private List<AdTag> find(Criteria criteria) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), AdTag.class);
    }

    private Criteria privateCriteria(String taskCode, String type, String condition, Boolean openWindow) {
        // ne(true) keeps tags whose common field is false or absent.
        Criteria criteria = Criteria.where("common").ne(true).and("taskCode").is(taskCode).and("type").is(type);
        // a tag stored without openWindow counts as not serving an open window
        if (Boolean.TRUE.equals(openWindow)) {
            criteria.and("openWindow").is(true);
        } else {
            // A false or null openWindow argument both select this branch.
            criteria.and("openWindow").ne(true);
        }
        return containing(criteria, condition);
    }

    private Criteria containing(Criteria criteria, String condition) {
        // A null or empty condition adds no text filter, so fuzzySearch with an empty condition
        // returns every tag.
        if (condition == null || condition.isEmpty()) {
            return criteria;
        }
        // Pattern.quote makes the condition match literally, so "a.b" matches only a.b and not
        // axb; case is ignored.
        Pattern pattern = Pattern.compile(Pattern.quote(condition), Pattern.CASE_INSENSITIVE);
        // The $or over code and name applies alongside the criteria passed in, which still
        // restrict the result.
        return criteria.orOperator(Criteria.where("code").regex(pattern), Criteria.where("name").regex(pattern));
    }
}
