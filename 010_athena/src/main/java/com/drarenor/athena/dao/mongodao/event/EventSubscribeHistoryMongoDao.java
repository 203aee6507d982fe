/*
 * Reads, updates and deletes EventSubscribeHistory documents through the shared
 * MongoMultiVersionsRepositoryDecorator. A record is found by application, nested process id and
 * adpVersion. Its adpStatus is changed by record id, and records are removed per event and
 * application.
 */
package com.drarenor.athena.dao.mongodao.event;

import com.drarenor.athena.domain.event.EventSubscribeHistory;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import jakarta.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class EventSubscribeHistoryMongoDao {
    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * The code argument is compared with the nested processorConfig.processId field. All three
     * conditions must hold, and findOne yields a single record.
     */
    public EventSubscribeHistory selectByApplicationAndVersion( String application,String code,String adpVersion){
        Criteria criteria = Criteria.where("application").is(application)
                .and("processorConfig.processId").is(code)
                .and("adpVersion").is(adpVersion);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria),EventSubscribeHistory.class);
    }

    /**
     * Only adpStatus is set. code is passed to QueryUtils.findById as the record's id, and just
     * the first matching document is updated.
     */
    public void updateAdpStatus( String adpStatus,String  code){
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code), new Update().set("adpStatus",adpStatus), EventSubscribeHistory.class);
    }

    /**
     * Removes every history record with that eventId in the application, not just one.
     */
    public void deleteByCodeAndApplication( String eventId,String application){
        Query query = new Query(Criteria.where("eventId").is(eventId).and("application").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query,EventSubscribeHistory.class);
    }
}
