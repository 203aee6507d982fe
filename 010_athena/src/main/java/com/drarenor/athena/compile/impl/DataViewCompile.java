package com.drarenor.athena.compile.impl;

import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.PublishDataViewInfo;
import org.springframework.stereotype.Service;

/**
 * Builds the publish data of a data view.
 */
@Service
public class DataViewCompile {

    /**
     * The publish data of a data view; null without a view.
     */
    public PublishDataViewInfo getPublishDataViewInfo(DataView dataView) {
        if (dataView == null) {
            return null;
        }
        PublishDataViewInfo publishDataViewInfo = new PublishDataViewInfo();
        publishDataViewInfo.setDataView(dataView);
        return publishDataViewInfo;
    }
}
