package com.drarenor.athena.service.base.impl;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.stereotype.Service;

/**
 * Common base of the design services; also given by its own bean name "baseServiceImpl" where a
 * service asks for the base itself.
 */
@Service
public class BaseServiceImpl {
    private static final String DEFAULT_BRANCH = "develop";

    @Autowired
    protected MongodbConfig mongodbConfig;

    /**
     * Writes the object as JSON to the file at path (which already names it by its key), creating its
     * folders and replacing the file.
     */
    protected void writeToJson(String path, Object key, Object obj) {
        FileUtil.writeUtf8String(JSON.toJSONString(obj, SerializerFeature.PrettyFormat), FileUtil.file(path));
    }

    /**
     * Removes the JSON file of the object at path, if there is one.
     */
    protected void deleteJson(String path, Object key) {
        FileUtil.del(path);
    }

    /**
     * The branch in force: the thread's branch key, else the signed-in user's current branch, else develop.
     */
    protected String getCurrentBranch() {
        String branch = CurThreadInfoUtils.getBranchKey();
        if (StringUtils.isBlank(branch)) {
            UserPO user = UserHelper.getCurrentUser();
            branch = user == null ? null : user.getCurrentBranch();
        }
        return StringUtils.defaultIfBlank(branch, DEFAULT_BRANCH);
    }

    /**
     * Records the creation of a Mongo design document for the commit of the running @GitLabCommit
     * method (its application read from its application property).
     */
    protected void createMongoDbJsonToGit(Object document) {
        createMongoDbJsonToGit(document, applicationOf(document));
    }

    protected void createMongoDbJsonToGit(Object document, String application) {
        commit(document, application, ActionType.CREATE);
    }

    protected void updateMongoDbJsonToGit(Object document) {
        updateMongoDbJsonToGit(document, applicationOf(document));
    }

    protected void updateMongoDbJsonToGit(Object document, String application) {
        commit(document, application, ActionType.UPDATE);
    }

    protected void deleteMongoDbJsonToGit(Object document, String application) {
        commit(document, application, ActionType.DELETE);
    }

    /**
     * Records the creation, change or removal of a design document that is also a knowledge graph node.
     */
    protected void createNeo4jJsonToGit(Object document, String application) {
        commit(document, application, ActionType.CREATE, DBType.NEO4J);
    }

    protected void updateNeo4jJsonToGit(Object document, String application) {
        commit(document, application, ActionType.UPDATE, DBType.NEO4J);
    }

    protected void deleteNeo4jJsonToGit(Object document, String application) {
        commit(document, application, ActionType.DELETE, DBType.NEO4J);
    }

    private void commit(Object document, String application, ActionType actionType) {
        commit(document, application, actionType, DBType.MONGO);
    }

    private void commit(Object document, String application, ActionType actionType, DBType dbType) {
        Document annotation = document.getClass().getAnnotation(Document.class);
        String collection = annotation != null && !annotation.collection().isEmpty() ? annotation.collection()
                : StringUtils.uncapitalize(document.getClass().getSimpleName());
        CommitLocal.add(new CommitWrapper(document, application, collection, dbType, actionType));
    }

    private String applicationOf(Object document) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(document);
        Object application = wrapper.isReadableProperty("application") ? wrapper.getPropertyValue("application") : null;
        return application == null ? null : application.toString();
    }
}
