/*
 * Declares message center scene operations: add, update, status change, copy and removal, the open
 * scenes of an application, channel and scene detail lookups as raw JSON, and the body
 * explanations of a scene.
 */
package com.drarenor.athena.service.messagecenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.event.EventBodyExplain;
import com.drarenor.athena.domain.messagecenter.AimScene;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.service.messagecenter.dto.AimSceneListDto;
import com.drarenor.athena.service.messagecenter.dto.AimSceneUpdateDto;
import com.drarenor.athena.service.messagecenter.vo.AimSceneVo;
import java.util.List;

public interface AimSceneService {

    AimScene addAimScene(AimScene aimScene);
    void updateApplicationAimScene(AimScene aimScene);
    void updateStatus(AimSceneUpdateDto aimSceneUpdateDto);
    List<AimSceneVo> queryAllOpenAimScenes(String application);
    JSONArray queryChannels();
    /**
     * The detail comes back as a JSONObject for one scene, event level and application.
     */
    JSONObject getAimSceneDetail(String sceneId, Integer eventLevel, String application);
    AimScene copyAimScene(AimSceneUpdateDto aimSceneUpdateDto);
    void removeAimScene(String sceneId);
    /**
     * Application scenes are paged by the given page number and size; the platform query returns a
     * Pagination without taking either.
     */
    Pagination<AimSceneVo> queryApplicationAimScenes(String application, String condition, Integer pageNum, Integer pageSize);
    Pagination<AimSceneVo> queryPlatformAimScenes(String application, String condition);
    List<AimScene> queryAimScenesByCondition(AimSceneListDto aimSceneListDto);
    List<EventBodyExplain> queryEventBodyExplain(String sceneId);
}
