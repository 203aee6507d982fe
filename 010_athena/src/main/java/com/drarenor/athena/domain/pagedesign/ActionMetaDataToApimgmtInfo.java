/*
 * Lombok-generated data holder for an action's API metadata; chained setters return the object, so
 * several fields can be set in one expression.
 */
package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 行为基础信息
 */
@Data
@Accessors(chain = true)
public class ActionMetaDataToApimgmtInfo {

    private String apiName;//行为apiName

    private String apiVersion;//行为版本

    private MultiLanguageDTO apiDescriptionMultilingual;//国际化说明

    private String statusId;//来源id

    private String tenantId;//租户id

    /**
     * Entries are this same type, so one record can nest child actions to any depth.
     */
    private List<ActionMetaDataToApimgmtInfo> apiList;//行为列表

    private ApiMgmtModel apiMgmtModelSave;//子API的保存信息

    @Schema(description = "模型来源bc ---> businessCenter")
    private String modelComeFrom;//模型来源
}
