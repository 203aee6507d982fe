package com.drarenor.athena.mongodb.repository;

import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.user.UserHelper;
import com.mongodb.client.result.DeleteResult;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * Works on the database of the branch in force: the thread's branch key, else the signed-in
 * user's current branch, else develop. The one given where a MongoUserRepositoryDecorator is asked for unqualified.
 */
@Primary
@Component
public class MongoMultiVersionsRepositoryDecorator extends MongoUserRepositoryDecorator {
    private static final String DEFAULT_BRANCH = "develop";

    @Autowired
    private MongodbConfig mongodbConfig;

    @Override
    Map<String, String> getBranchDBNameMap() {
        return mongodbConfig.getBranchDBNameMap();
    }

    @Override
    String getBranchName() {
        String branch = CurThreadInfoUtils.getBranchKey();
        if (StringUtils.isBlank(branch)) {
            UserPO user = UserHelper.getCurrentUser();
            branch = user == null ? null : user.getCurrentBranch();
        }
        return StringUtils.defaultIfBlank(branch, DEFAULT_BRANCH);
    }

    /**
     * The main (unversioned) operations: they work on every document the query matches, whatever
     * design version it has.
     */
    public <T> T findMain(Query query, Class<T> tClass) {
        return findOne(query, tClass);
    }

    public <T> long removeMain(Query query, Class<T> tClass) {
        return remove(query, tClass);
    }

    public <T> DeleteResult deleteMain(Query query, Class<T> tClass) {
        return delete(query, tClass);
    }

    /**
     * Applies the update to every document the query matches.
     */
    public <T> long updateAll(Query query, Update update, Class<T> tClass) {
        return updateMulti(query, update, tClass);
    }
}
