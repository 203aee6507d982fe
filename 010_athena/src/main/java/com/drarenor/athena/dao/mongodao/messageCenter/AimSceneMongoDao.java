/*
 * Persists and queries application scenes (AimScene) through the multi-versions repository
 * decorator. Lookups use fields nested under type, such as type.sid, type.triggerId and
 * type.sourceId. Single-key reads return one scene. The list and count methods take either a
 * caller-built Query or filters that are added only when they are supplied.
 */
package com.drarenor.athena.dao.mongodao.messageCenter;

import com.drarenor.athena.domain.messagecenter.AimScene;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.messagecenter.dto.AimSceneListDto;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Application scenes, keyed by type.sid.
 */
@Repository
public class AimSceneMongoDao {

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public AimScene insert(AimScene aimScene) {
        return mongoMultiVersionsRepositoryDecorator.insert(aimScene);
    }

    public AimScene save(AimScene aimScene) {
        return mongoMultiVersionsRepositoryDecorator.save(aimScene);
    }

    public AimScene findById(String sid) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("type.sid").is(sid)), AimScene.class);
    }

    public void remove(String sid) {
        // Removes every scene with this sid.
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("type.sid").is(sid)), AimScene.class);
    }

    public AimScene findByTriggerId(String triggerId) {
        // Asks for a single scene for the trigger; findListByTriggerId returns all of them.
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("type.triggerId").is(triggerId)), AimScene.class);
    }

    /**
     * A non-blank searchValue keeps the scenes whose name contains it.
     */
    public List<AimScene> findListByTriggerId(String triggerId, String searchValue) {
        Criteria criteria = Criteria.where("type.triggerId").is(triggerId);
        if (StringUtils.isNotBlank(searchValue)) {
            // The pattern is quoted but has no CASE_INSENSITIVE flag, unlike the event search:
            // "Alarm" matches "High Alarm" but not "alarm".
            criteria.and("type.name").regex(Pattern.compile(Pattern.quote(searchValue)));
        }
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), AimScene.class);
    }

    public List<AimScene> findByQuery(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, AimScene.class);
    }

    public void removeByQuery(Query query) {
        mongoMultiVersionsRepositoryDecorator.remove(query, AimScene.class);
    }

    public long queryCount(Query query) {
        return mongoMultiVersionsRepositoryDecorator.count(query, AimScene.class);
    }

    public long findCountBySourceId(String sourceId) {
        // Counts the scenes that reference a source without loading them.
        return mongoMultiVersionsRepositoryDecorator.count(new Query(Criteria.where("type.sourceId").is(sourceId)), AimScene.class);
    }

    public List<AimScene> querySceneByCondition(AimSceneListDto aimSceneListDto) {
        // The application filter always applies, and the optional filters below are ANDed onto it.
        Criteria criteria = Criteria.where("application").is(aimSceneListDto.getApplication());
        // eventLevel and disabled are checked for null, not blank, so a disabled value of false
        // still filters to scenes whose type.disabled is false.
        if (aimSceneListDto.getEventLevel() != null) {
            criteria.and("type.eventLevel").is(aimSceneListDto.getEventLevel());
        }
        // A triggerId that is blank or null is ignored.
        if (StringUtils.isNotBlank(aimSceneListDto.getTriggerId())) {
            criteria.and("type.triggerId").is(aimSceneListDto.getTriggerId());
        }
        if (aimSceneListDto.getDisabled() != null) {
            criteria.and("type.disabled").is(aimSceneListDto.getDisabled());
        }
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), AimScene.class);
    }
}
