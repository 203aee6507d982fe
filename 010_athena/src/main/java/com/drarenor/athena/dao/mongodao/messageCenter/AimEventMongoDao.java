/*
 * Stores and searches application events (AimEvent) through the multi-versions repository
 * decorator, using eventId as the lookup key. The paged listing and its count both use
 * conditionQuery, so the total and the pages apply the same filters. Those filters are the
 * application, plus an optional case-insensitive text match on event name or id.
 */
package com.drarenor.athena.dao.mongodao.messageCenter;

import com.drarenor.athena.domain.messagecenter.AimEvent;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.messagecenter.dto.AimEventListDto;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Application events, keyed by eventId.
 */
@Repository
public class AimEventMongoDao {

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public AimEvent insert(AimEvent aimEvent) {
        return mongoMultiVersionsRepositoryDecorator.insert(aimEvent);
    }

    public AimEvent save(AimEvent aimEvent) {
        return mongoMultiVersionsRepositoryDecorator.save(aimEvent);
    }

    public AimEvent findById(String eventId) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("eventId").is(eventId)), AimEvent.class);
    }

    public List<AimEvent> findByIds(List<String> eventIds) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("eventId").in(eventIds)), AimEvent.class);
    }

    public void remove(String eventId) {
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("eventId").is(eventId)), AimEvent.class);
    }

    public List<AimEvent> findByAppAndName(String application) {
        // Filters on application alone; no event name is used.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("application").is(application)), AimEvent.class);
    }

    public long countAimEventByCondition(AimEventListDto aimEventListDto) {
        // Uses the same filters as the page query but without paging, which gives the total across
        // all pages.
        return mongoMultiVersionsRepositoryDecorator.count(conditionQuery(aimEventListDto), AimEvent.class);
    }

    public List<AimEvent> queryAimEventByCondition(AimEventListDto aimEventListDto, Pageable pageable) {
        // with(pageable) sets skip and limit from the page, so page 2 of size 10 skips 20 and
        // takes 10. It also adds the page's own sort, and createDate descending is appended after
        // it.
        Query query = conditionQuery(aimEventListDto).with(pageable).with(Sort.by(Sort.Direction.DESC, "createDate"));
        return mongoMultiVersionsRepositoryDecorator.find(query, AimEvent.class);
    }

    private Query conditionQuery(AimEventListDto aimEventListDto) {
        // The application is matched whatever its value; unlike the condition, it is not checked
        // for blank.
        Criteria criteria = Criteria.where("application").is(aimEventListDto.getApplication());
        if (StringUtils.isNotBlank(aimEventListDto.getCondition())) {
            // The pattern is quoted and case-insensitive: "ord" matches an eventName "NewOrder" or
            // an eventId that contains "ORD".
            Pattern pattern = Pattern.compile(Pattern.quote(aimEventListDto.getCondition()), Pattern.CASE_INSENSITIVE);
            // The $or is ANDed with the application filter, so a hit must belong to that
            // application and match by name or by id.
            criteria.orOperator(Criteria.where("eventName").regex(pattern), Criteria.where("eventId").regex(pattern));
        }
        return new Query(criteria);
    }
}
