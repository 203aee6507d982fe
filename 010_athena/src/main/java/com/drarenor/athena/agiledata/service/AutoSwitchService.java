/*
 * Contract for managing an application's automatic release tasks. It covers listing production
 * environments, as a flat list or as the AgilePipeLine tree, and paging, creating and deleting
 * tasks. It also reads per-environment execution records, answers queryAble and queries the latest
 * published versions. reInit takes and returns nothing, so any effect it has stays inside the
 * implementation.
 */
package com.drarenor.athena.agiledata.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.dto.autoSwitch.AgilePipeLine;
import com.drarenor.athena.agiledata.dto.autoSwitch.AreaExecuteInfo;
import com.drarenor.athena.agiledata.dto.autoSwitch.AutoSwichPageReq;
import com.drarenor.athena.agiledata.dto.autoSwitch.AutoSwitch;
import com.drarenor.athena.agiledata.dto.autoSwitch.EnvServiceInfo;
import com.drarenor.athena.agiledata.dto.autoSwitch.QueryAbleResult;
import com.drarenor.athena.agiledata.dto.autoSwitch.QueryLatestPubInfoDto;
import com.drarenor.athena.agiledata.dto.autoSwitch.QueryLatestPubInfoResponse;
import com.drarenor.athena.agiledata.synonym.domain.po.PageVo;
import java.util.List;

public interface AutoSwitchService {
    JSONObject getLastedPublishedVersion(String application);

    List<EnvServiceInfo> getProdEnvs();

    PageVo<AutoSwitch> getPage(AutoSwichPageReq autoSwichPageReq);

    void insertAutoSwitch(AutoSwitch autoSwitch);

    void deleteAutoSwitch(String id);

    List<AreaExecuteInfo> getAreaExecuteInfo(String id);

    void reInit();

    QueryAbleResult queryAble(String application, String id);

    AgilePipeLine getProdEnvsV2();

    List<QueryLatestPubInfoResponse> queryLatestPubInfo(QueryLatestPubInfoDto dto);
}
