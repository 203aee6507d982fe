/*
 * Manages CustomControlRelation documents through the multi-versions repository decorator. It
 * offers bulk insert, removal by targetCode or adpApplication, and lookups by customControlType or
 * sourceCode. Two lookups reduce the matches to one field and drop repeats with distinct(), which
 * keeps the first-seen order.
 */
package com.drarenor.athena.dao.mongodao.appCustomConfig;

import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRelation;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Which objects (targetCode/targetType) of which application use which control type
 * (customControlType) of which plugin (sourceCode = the plugin's adpCode), in the current branch.
 */
@Repository
public class CustomControlRelationMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void insertAll(List<CustomControlRelation> relations) {
        mongoMultiVersionsRepositoryDecorator.insertAll(relations);
    }

    public void deleteByTargetCode(String targetCode) {
        // Removes every relation whose targetCode matches, of any source or control type.
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("targetCode").is(targetCode)), CustomControlRelation.class);
    }

    public void deleteByAdpApplication(String application) {
        // The argument is matched against adpApplication, the same field that
        // selectExistAdpCodeByAdpApplication filters on.
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("adpApplication").is(application)), CustomControlRelation.class);
    }

    public List<CustomControlRelation> selectRelationByType(List<String> types) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("customControlType").in(types)), CustomControlRelation.class);
    }

    /**
     * The control types of the plugin that are in use; all of them when types is null, else only
     * those among types.
     */
    public List<String> selectControlTypeBySourceCodeAndType(String sourceCode, Collection<String> types) {
        Criteria criteria = Criteria.where("sourceCode").is(sourceCode);
        if (types != null) {
            // The and() result is not kept, yet the condition still applies because and() appends
            // to the chain shared with criteria. A null types means no type filter, while an empty
            // collection matches no relation and yields an empty list.
            criteria.and("customControlType").in(types);
        }
        // For example, matched types [T1, T2, T1] become [T1, T2].
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), CustomControlRelation.class).stream()
                .map(CustomControlRelation::getCustomControlType).distinct().collect(Collectors.toList());
    }

    /**
     * The plugins (adpCode) the application uses.
     */
    public List<String> selectExistAdpCodeByAdpApplication(String application) {
        // Returns each sourceCode once, taken from all relations of the application.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("adpApplication").is(application)), CustomControlRelation.class).stream()
                .map(CustomControlRelation::getSourceCode).distinct().collect(Collectors.toList());
    }

    public List<CustomControlRelation> selectAppBySourceCodes(Collection<String> sourceCodes) {
        // Returns whole relations rather than codes. An empty sourceCodes collection matches
        // nothing.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("sourceCode").in(sourceCodes)), CustomControlRelation.class);
    }
}
