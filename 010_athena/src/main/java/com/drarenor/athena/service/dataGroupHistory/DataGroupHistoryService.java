/*
 * Contract for creating, querying, versioning and removing DataGroupHistory records, mostly
 * addressed by application plus group code and a version string.
 */
package com.drarenor.athena.service.dataGroupHistory;

import com.drarenor.athena.mongodb.domain.data.DataGroupHistory;

import java.util.List;

public interface DataGroupHistoryService {
    DataGroupHistory dataGroupHistoryCreate(DataGroupHistory dataGroupHistory);

    List<DataGroupHistory> findList(String processId, String adpStatus, String timeType, String adpRemark);

    List<DataGroupHistory> getDataGroupHistory(String application, String code);

    void handlermulVersionData(String application, String groupCode, String adpVersion, String adpStatus);

    /**
     * Parameter order here is application, version, code, unlike getDataGroupHistory's
     * application, code.
     */
    void removeDataGroup(String application, String adpVersion, String code);

    void updateRemark(DataGroupHistory dataGroupHistory);
}

