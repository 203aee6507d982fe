/*
 * Records newbie-task progress in the newbieTask collection through the primary Mongo decorator.
 * One method upserts the signed-in user's task for a sample application and records the
 * application made from it. The other sets the status on every task of a given user and
 * application. Both stamp editDate with the current time.
 */
package com.drarenor.athena.service.newbieTask.impl;

import com.drarenor.athena.mongodb.domain.newbieTask.NewbieTask;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.newbieTask.NewbieTaskService;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class NewbieTaskServiceImpl implements NewbieTaskService {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Override
    public void updateTaskStatusByApplication(String sourceApplication, int status, String application, String appType) {
        UserPO user = UserHelper.getCurrentUser();
        // With no signed-in user the query matches userId null, which also matches documents that
        // lack the field, so the upsert can touch or create an ownerless task.
        String userId = user == null ? null : user.getName();
        Query query = new Query(Criteria.where("userId").is(userId).and("sourceApplication").is(sourceApplication));
        Update update = new Update().set("application", application).set("appType", appType)
                .set("status", status).set("editDate", new Date());
        // When nothing matches the user and source application, upsert inserts a new task holding
        // both query fields plus the set fields.
        mongoPrimaryRepositoryDecorator.upsert(query, update, "newbieTask");
    }

    @Override
    public void updateTaskStatusByUserId(String application, String userId, int status, String appType) {
        Query query = new Query(Criteria.where("userId").is(userId).and("application").is(application));
        Update update = new Update().set("status", status).set("editDate", new Date());
        // updateMulti changes every matching task, not just the first; with no match nothing
        // changes and nothing is created.
        mongoPrimaryRepositoryDecorator.updateMulti(query, update, NewbieTask.class);
    }
}
