/*
 * Stores, finds and deletes sub pages in Mongo through the user repository decorator, keyed by
 * parent page code and comeFrom.
 */
package com.drarenor.athena.service.pageDesigner;

import com.drarenor.athena.domain.pagedesign.SubPage;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Stores the sub pages of pages in the subPage collection.
 */
@Service
public class SubPageService {

    @Autowired
    private MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    public void insertSubpage(SubPage subPage) {
        mongoUserRepositoryDecorator.insert(subPage);
    }

    public List<SubPage> queryByParentCode(String parentPageCode, String comeFrom) {
        // Both conditions must hold; a null argument matches only documents whose field is null or
        // missing.
        return mongoUserRepositoryDecorator.find(new Query(Criteria.where("parentPageCode").is(parentPageCode)
                .and("comeFrom").is(comeFrom)), SubPage.class);
    }

    public void deleteByParentCode(String parentPageCode, String comeFrom, String application) {
        Criteria criteria = Criteria.where("parentPageCode").is(parentPageCode).and("comeFrom").is(comeFrom);
        // A null application deletes matching sub pages across all applications. Otherwise and()
        // adds the condition to the same criteria chain, so no reassignment is needed.
        if (application != null) {
            criteria.and("application").is(application);
        }
        mongoUserRepositoryDecorator.remove(new Query(criteria), SubPage.class);
    }
}
