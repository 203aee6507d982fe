/*
 * Declares the grouping and ordering of an application's activities: reading, upserting and
 * deleting groups and updating them from Neo4jActivity lists. sort takes and returns an
 * ActivityDto list for an application, while sortList and modifySort return nothing.
 */
package com.drarenor.athena.service.activity;

import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.mongodb.domain.activity.ApplicationGroup;
import com.drarenor.athena.mongodb.domain.activity.ApplicationGroupSort;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;

import java.util.List;

public interface ApplicationGroupService {
    List<ApplicationGroup> getGroupByApplication(String application);

    ApplicationGroup upsertApplicationGroup(ApplicationGroup applicationGroup);

    void modifyApplicationGroup(List<Neo4jActivity> activityList);

    void deleteApplicationGroup(String code);

    List<ActivityDto> sort(List<ActivityDto> activityDtos, String application);

    void sortList(ApplicationGroupSort applicationGroupSort);

    void modifySort(ActivityDto activityDto);
}
