/*
 * Creates, reads, updates and deletes EventSubscribe documents through the shared
 * MongoMultiVersionsRepositoryDecorator. Subscriptions are looked up by the nested
 * processorConfig.processId field or by eventId and application. Partial updates go by _id and set
 * only named fields, leaving the rest of the stored document alone. The injected decorator is the
 * only shared state.
 */
package com.drarenor.athena.dao.mongodao.event;

import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import jakarta.annotation.Resource;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class EventSubscribeMongoDao {
    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void eventSubscribe(EventSubscribe e) {
        mongoMultiVersionsRepositoryDecorator.insert(e);
    }

    /**
     * Generic over the target class, so a caller can run a query against whichever mapped type it
     * passes in, not only EventSubscribe.
     */
    public <T> List<T> find(Query query,Class<T> tClass) {
       return mongoMultiVersionsRepositoryDecorator.find(query,tClass);
    }

    public long count(Query query, Class<EventSubscribe> eventSubscribeClass) {
        return mongoMultiVersionsRepositoryDecorator.count(query,eventSubscribeClass);
    }

	/**
	 * Filters on the nested processorConfig.processId field, whereas deleteByProcessId filters on
	 * a top-level processId field.
	 */
	public EventSubscribe findByProcessId(String processId) {
        Criteria criteria = Criteria.where("processorConfig.processId").is(processId);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query,EventSubscribe.class);
	}

    /**
     * Matches on the entity's object id and sets just these six fields. Any other stored field
     * keeps its value, and a null getter result is written as null.
     */
    public void update(EventSubscribe eventSubscribe) {
        mongoMultiVersionsRepositoryDecorator.updateFirst(new Query(Criteria.where("_id").is(eventSubscribe.getObjectId())),new Update()
                        .set("eventId", eventSubscribe.getEventId())
                        .set("modifyBy", eventSubscribe.getModifyBy())
                        .set("triggerType", eventSubscribe.getTriggerType())
                        .set("bizCode", eventSubscribe.getBizCode())
                        .set("processName", eventSubscribe.getProcessName())
                        .set("editBy", eventSubscribe.getEditBy())
                ,EventSubscribe.class);
    }

    /**
     * Matches a top-level processId field and deletes every document that has it.
     */
    public void deleteByProcessId(String processId) {
        mongoMultiVersionsRepositoryDecorator.delete(new Query(Criteria.where("processId").is(processId)),EventSubscribe.class);
    }

    public void insert(EventSubscribe newEs) {
        mongoMultiVersionsRepositoryDecorator.insert(newEs);
    }

    /**
     * Deletes by the entity passed in, leaving it to the decorator to decide how that entity is
     * matched.
     */
    public void remove(EventSubscribe o) {
         mongoMultiVersionsRepositoryDecorator.delete(o);
    }

    /**
     * The document is found by _id equal to code, and application is not part of the filter. Only
     * adpVersion and adpStatus change.
     */
    public void updateAdpStatus(String application, String adpStatus, String adpVersion,String code) {

        mongoMultiVersionsRepositoryDecorator.updateFirst(new Query(Criteria.where("_id").is(code)),
                new Update().set("adpVersion", adpVersion).set("adpStatus", adpStatus),EventSubscribe.class);
    }

    public EventSubscribe save(EventSubscribe eventSubscribe) {
        return mongoMultiVersionsRepositoryDecorator.save(eventSubscribe);
    }

    /**
     * Sends the caller's query to removeMain, so what is removed depends on that query, not on the
     * parameter name.
     */
    public void removeMain(Query byId) {
        mongoMultiVersionsRepositoryDecorator.removeMain(byId,EventSubscribe.class);
    }

    /**
     * Returns every subscription matching both eventId and application, as a list, since several
     * can share the same pair.
     */
    public List<EventSubscribe> findByEventIdAndApplication(String eventId, String application){
        Criteria  on = Criteria.where("eventId").is(eventId).and("application").is(application);
        Query query = new Query(on);
        return mongoMultiVersionsRepositoryDecorator.find(query,EventSubscribe.class);
    }
}
