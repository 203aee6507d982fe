/*
 * Reads and writes per-user newbie task records and reads the newbie task templates, all through
 * one injected MongoPrimaryRepositoryDecorator. Each method builds at most one query and passes it
 * straight to that decorator.
 */
package com.drarenor.athena.dao.mongodao.newbieTask;

import com.drarenor.athena.mongodb.domain.newbieTask.NewbieTaskRecord;
import com.drarenor.athena.mongodb.domain.newbieTask.NewbieTaskTemplate;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import jakarta.annotation.Resource;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class NewbieTaskRecordMongoDao {

    @Resource
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * 查新手任务记录
     * @param tenantId
     * @param userId
     * @param appType
     * @return
     */
    public NewbieTaskRecord findNewbieTaskRecord(String tenantId, String userId, String appType){
        Query query = new Query();
        // All three fields must match together, and the user id is compared against the createBy
        // field rather than a field named after the user.
        query.addCriteria(Criteria.where("tenantId").is(tenantId).and("createBy").is(userId).and("appType").is(appType));
        // Only a single record is returned even if several documents match the tenant, creator and
        // app type.
        return mongoPrimaryRepositoryDecorator.findOne(query, NewbieTaskRecord.class);
    }

    /**
     * 插入一条新手任务记录
     * @param newbieTaskRecord
     * @return
     */
    public NewbieTaskRecord insertNewbieTaskRecord(NewbieTaskRecord newbieTaskRecord){
        return mongoPrimaryRepositoryDecorator.insert(newbieTaskRecord);
    }

    /**
     * 获取所有新手任务模板
     * @return
     */
    public List<NewbieTaskTemplate> findAllNewbieTaskTemplate(String appType){
        Query query = new Query();
        query.addCriteria(Criteria.where("appType").is(appType));
        // Templates for the app type come back in ascending order of their sort field.
        query.with(Sort.by(Sort.Order.asc("sort")));
        return mongoPrimaryRepositoryDecorator.find(query,NewbieTaskTemplate.class);
    }

    /**
     * 更新用户的新手任务记录
     * @param newbieTaskRecord
     */
    public void updateNewbieTaskRecord(NewbieTaskRecord newbieTaskRecord){
        // Writes go through save here, while new records go through insertNewbieTaskRecord.
        mongoPrimaryRepositoryDecorator.save(newbieTaskRecord);
    }

}
