/*
 * Stores, looks up, lists, pages and deletes Event documents through the shared
 * MongoMultiVersionsRepositoryDecorator. Events are reached by two different keys: the Mongo _id,
 * used by eventDetail, eventDelete and selectByEventIdAndApplication, and the business eventId
 * field, used by findByEventId, update and selectByEvIdAndApplication. Writes in bulk are done as
 * repeated upserts keyed on eventId. The two paging methods return only event ids, in a stable _id
 * order. The only state is the injected decorator.
 */
package com.drarenor.athena.dao.mongodao.event;

import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class EventMongoDao {

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void insert(Event event) {
        mongoMultiVersionsRepositoryDecorator.insert(event);
    }

    public Event eventDetail(String id) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("_id").is(id)),Event.class);
    }

    public Event findByEventId(String eventId) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("eventId").is(eventId)),Event.class);
    }

    /**
     * Deletes by the Mongo _id, not by the business eventId.
     */
    public void eventDelete(String id) {
        mongoMultiVersionsRepositoryDecorator.delete(new Query(Criteria.where("_id").is(id)), Event.class);
    }

    /**
     * Always filters on the application and on eventEnable equal to the string "Y". A null or
     * empty businessCode skips the bizCode filter, so ("app1", "") returns every enabled event of
     * app1.
     */
    public List<Event> eventListQuery(String application, String businessCode) {
        Criteria criteria = Criteria.where("application")
                .is(application)
                .and("eventEnable")
                .is("Y");
        if(StringUtils.isNotEmpty(businessCode)){
            // The return value can be dropped because Spring's Criteria.and adds the new criterion
            // to the chain of the original criteria object. The bizCode filter therefore still
            // reaches the query built below.
            criteria.and("bizCode").is(businessCode);
        }
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), Event.class);
    }

    public List<Event> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query,Event.class);
    }

    public long count(Query query, Class<Event> eventClass) {
        return  mongoMultiVersionsRepositoryDecorator.count(query,eventClass);
    }

    /**
     * Upserts keyed on eventId: an event whose eventId is not stored yet is inserted, and a stored
     * one with that eventId is updated. The Mongo _id plays no part in the match.
     */
    public void update(Event event) {
        mongoMultiVersionsRepositoryDecorator.upsert(new Query(Criteria.where("eventId").is(event.getEventId())), event, Event.class );
    }

    /**
     * Runs one upsert per event, in list order, rather than a single bulk write. An empty list
     * does nothing. Two entries with the same eventId target the same document, and the later one
     * runs last.
     */
    public void insertBatch(List<Event> standardEvents) {
        standardEvents.forEach(this::update);
    }

    /**
     * Sorting by _id ascending gives a stable order, so consecutive pages neither repeat nor skip
     * events as long as the collection does not change between calls. with(page) then applies the
     * page's skip and limit. The projection loads only eventId, plus _id, which Mongo includes by
     * default, and eventId is all the mapping step reads.
     */
    public List<String> selectEventIdByApplicationPageAble(String application, Pageable page) {
        Criteria  criteria = Criteria.where("application").is(application);
        Query query = new Query(criteria)
            .with(Sort.by(Sort.Direction.ASC, "_id"))
            .with(page);
        Field fields = query.fields();
        fields.include("eventId");
        return mongoMultiVersionsRepositoryDecorator.find(query, Event.class).stream().map(Event::getEventId).collect(Collectors.toList());
    }

    /**
     * Matches id against the Mongo _id, whereas selectByEvIdAndApplication matches the business
     * eventId field. Both also require the application to match.
     */
    public Event selectByEventIdAndApplication(String id, String application) {
        Criteria criteria = Criteria.where("_id").is(id)
                .and("application").is(application);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Event.class);
    }

    /**
     * An empty list builds an $in with no values, which matches no document, so the result is
     * empty.
     */
    public List<Event> findByBusinessCodes(List<String> businessCodes) {
        Criteria criteria = Criteria.where("bizCode").in(businessCodes);
        Query query = new Query(criteria);
        return find(query);
    }

    public List<Event> findByBusinessCode(String businessCode) {
        Criteria criteria = Criteria.where("bizCode").is(businessCode);
        Query query = new Query(criteria);
        return find(query);
    }

    public void delete(Query query) {
        mongoMultiVersionsRepositoryDecorator.delete(query,Event.class);
    }

    /**
     * Matches on the business eventId field together with the application, and returns one event
     * through findOne.
     */
    public Event selectByEvIdAndApplication(String eventId, String application) {
        Criteria criteria = Criteria.where("eventId").is(eventId)
            .and("application").is(application);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Event.class);
    }

    /**
     * Builds the same sorted, paged, eventId-only query as selectEventIdByApplicationPageAble and
     * returns the ids in the same order.
     */
    public List<String> selectEvIdByApplicationPageAble(String application, Pageable page) {
        Criteria  criteria = Criteria.where("application").is(application);
        Query query = new Query(criteria)
            .with(Sort.by(Sort.Direction.ASC, "_id"))
            .with(page);
        Field fields = query.fields();
        fields.include("eventId");
        return mongoMultiVersionsRepositoryDecorator.find(query, Event.class).stream().map(Event::getEventId).collect(Collectors.toList());
    }
}
