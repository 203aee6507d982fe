package com.drarenor.athena.agiledata.synonym.dao;

import com.drarenor.athena.agiledata.synonym.domain.Synonym;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Synonyms of assistant scenes.
 */
@Repository
public class SynonymDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public void deleteByAppCode(String appCode) {
        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("appCode").is(appCode)), Synonym.class);
    }

    public void delete(List<String> ids) {
        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("_id").in(ids)), Synonym.class);
    }

    /**
     * Synonyms of an application, only the listed ids when some are given.
     */
    public List<Synonym> findList(List<String> ids, String appCode) {
        Criteria criteria = Criteria.where("appCode").is(appCode);
        if (ids != null && !ids.isEmpty()) {
            criteria.and("_id").in(ids);
        }
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria), Synonym.class);
    }

    /**
     * Synonyms of an entity type ("目标", "同义词"...) of an application, together with those of the
     * same type named in additionalInfo: each entry maps another application to a proper noun
     * taken from it.
     */
    public List<Synonym> findList(String entityTypeName, String appCode, List<Map<String, String>> additionalInfo) {
        List<Criteria> criteriaList = new ArrayList<>();
        criteriaList.add(Criteria.where("appCode").is(appCode).and("entityTypeName").is(entityTypeName));
        for (Map<String, String> additional : additionalInfo) {
            additional.forEach((app, properNoun) -> criteriaList.add(Criteria.where("appCode").is(app).and("entityTypeName").is(entityTypeName).and("properNoun").is(properNoun)));
        }
        return mongoPrimaryRepositoryDecorator.find(new Query(new Criteria().orOperator(criteriaList)), Synonym.class);
    }

    /**
     * Synonyms of an application whose proper noun is one of the words.
     */
    public List<Synonym> getSynonymList(String appCode, List<String> words) {
        return mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("appCode").is(appCode).and("properNoun").in(words)), Synonym.class);
    }

    /**
     * Stores the synonym, replacing the one of the same application and proper noun.
     */
    public void insertOrUpdate(Synonym synonym) {
        Synonym old = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("appCode").is(synonym.getAppCode()).and("properNoun").is(synonym.getProperNoun())), Synonym.class);
        if (old != null) {
            synonym.setObjectId(old.getObjectId());
        }
        mongoPrimaryRepositoryDecorator.save(synonym);
    }
}
