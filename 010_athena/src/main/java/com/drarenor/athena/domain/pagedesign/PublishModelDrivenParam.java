/*
 * Carries one request that both publishes and deletes model-driven data under one code with two
 * tokens: models and action metadata to publish, and models, action metadata and API metadata to
 * delete.
 */
package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.domain.modeldesign.DeleteApiMetaDataInfo;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PublishModelDrivenParam {
    private String code;
    /**
     * Deletion takes a single action metadata entry, while publishing takes a list.
     */
    private ActionMetaDataToApimgmtInfo deleteActionMetaDataInfo;
    private List<DeleteApiMetaDataInfo> deleteApiMetaDataInfos;
    private PublishModelDrivenInfo deleteModelDrivenInfo;
    private List<ActionMetaDataToApimgmtInfo> publishActionMetaDataInfo;
    private PublishModelDrivenInfo publishModelDrivenInfo;
    private String appToken;
    private String token;
}
