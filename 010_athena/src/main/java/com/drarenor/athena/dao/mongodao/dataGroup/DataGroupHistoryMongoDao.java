/*
 * Reads and writes published data group versions (DataGroupHistory) through the injected
 * multi-versions repository decorator. Most methods build equality filters on application,
 * adpVersion or groupCode and make one decorator call. find is the one method with optional
 * filters and an ordering: blank filters are skipped, and results are sorted on createDate.
 */
package com.drarenor.athena.dao.mongodao.dataGroup;

import com.drarenor.athena.mongodb.domain.data.DataGroupHistory;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Published versions of data groups.
 */
@Repository
public class DataGroupHistoryMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public List<DataGroupHistory> findByApplication(String application) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("application").is(application)), DataGroupHistory.class);
    }

    public void insert(DataGroupHistory entity) {
        mongoMultiVersionsRepositoryDecorator.insert(entity);
    }

    public DataGroupHistory selectByApplicationAndAdpVersion(String application, String adpVersion) {
        // Matches on both application and adpVersion and asks the decorator for a single document
        // rather than a list.
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("application").is(application).and("adpVersion").is(adpVersion)), DataGroupHistory.class);
    }

    public List<DataGroupHistory> selectByApplicationAndGroupCode(String application, String groupCode) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("application").is(application).and("groupCode").is(groupCode)), DataGroupHistory.class);
    }

    public List<DataGroupHistory> selectByApplications(List<String> applications) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("application").in(applications)), DataGroupHistory.class);
    }

    /**
     * Versions of a process's data groups; each filter applies when it is given.
     */
    public List<DataGroupHistory> find(String processId, String adpStatus, String timeType, String adpRemark) {
        // Starts empty, so if every argument is blank the query has no filter and returns all
        // versions, only sorted.
        Criteria criteria = new Criteria();
        if (StringUtils.isNotBlank(processId)) {
            criteria.and("processId").is(processId);
        }
        if (StringUtils.isNotBlank(adpStatus)) {
            criteria.and("adpStatus").is(adpStatus);
        }
        if (StringUtils.isNotBlank(adpRemark)) {
            // Quoting makes the remark match literally anywhere in adpRemark: "v1.2" matches "fix
            // v1.2 bug" but not "v1x2".
            criteria.and("adpRemark").regex(Pattern.quote(adpRemark));
        }
        // Only "asc", in any letter case, sorts oldest first; null, blank or any other value sorts
        // newest first. The constant is on the left so a null timeType is never dereferenced.
        Sort.Direction direction = "asc".equalsIgnoreCase(timeType) ? Sort.Direction.ASC : Sort.Direction.DESC;
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria).with(Sort.by(direction, "createDate")), DataGroupHistory.class);
    }

    public void updateByCode(DataGroupHistory history) {
        // Hands the whole entity to save; no query by code is built here.
        mongoMultiVersionsRepositoryDecorator.save(history);
    }
}
