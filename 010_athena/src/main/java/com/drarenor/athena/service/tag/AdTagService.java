package com.drarenor.athena.service.tag;

import com.drarenor.athena.mongodb.domain.tag.AdTag;

import java.util.List;

public interface AdTagService {

    /**
     * Stores a new tag under a newly generated id and returns it.
     */
    AdTag insert(AdTag adTag);

    /**
     * Stores a tag that already carries its id.
     */
    void insertHasId(AdTag adTag);

    /**
     * Replaces the tag with the same id (or stores it when there is none).
     */
    void upsert(AdTag adTag);

    void delete(List<Long> ids);

    AdTag findByTagId(Long id);

    List<AdTag> findByCode(String code);

    List<AdTag> findByTaskCode(String taskCode);

    List<AdTag> findByApplicationCode(String applicationCode);

    List<AdTag> findCommon(String category);

    List<AdTag> findPrivate(String taskCode, String type, Boolean openWindow);

    List<AdTag> findTaskTags(String taskCode, String type, String condition, Integer pageSize, Integer offset, Boolean openWindow);

    Long findTaskTagsCount(String taskCode, String type, String condition, Integer pageSize, Integer offset, Boolean openWindow);

    /**
     * Tags whose code or name contains condition.
     */
    List<AdTag> fuzzySearch(String condition);
}
