package com.drarenor.athena.dto.activity;

import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.activity.Package;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.tag.TaskAction;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/**
 * An activity (report, data entry, job ...) as the designer lists, adds and edits it: the graph node's data, the
 * display settings of its config, the application it belongs to, the models behind it and, for a group, its children.
 */
@Data
public class ActivityDto {
    private String code;
    private String resCode;
    private String name;
    private Map<String, Map<String, String>> lang;
    private String pattern;
    private String category;
    private String categoryAbi;
    private String sourceType;
    private String addSourceType;
    private String adpType;
    private String workType;
    private String pageFlag;
    private String _pageModel;
    private String tenantId;
    private String application;
    private String applicationName;
    private String businessCode;
    private String groupCode;
    private String authorityPrefix;
    private Boolean dependOnGroundEnd;
    private String actionId;
    private String actionName;
    private List<TaskAction> actions;
    private String pageDesignCode;
    private String serviceCode;
    private String modelType;
    private String simpleModelCode;
    private String simpleModelServiceCode;
    private Long simpleModelId;
    private Boolean supportNavigateFlag;
    private String navigateModelCode;
    private String navigateModelServiceCode;
    private Long navigateModelId;
    private Boolean autoGenerateFlag;
    private List<DataView> dataViews;
    private List<Package> packages;
    private List<ActivityDto> children;

    /**
     * The graph node's data only.
     */
    public static ActivityDto createActivityDto(Neo4jActivity activity) {
        ActivityDto activityDto = new ActivityDto();
        BeanUtils.copyProperties(activity, activityDto);
        return activityDto;
    }

    /**
     * The graph node's data plus the display settings of its config (keyed by activity code), where it has one.
     */
    public static ActivityDto createActivityDto(Map<String, ActivityConfig> codeMapActivityConfig, Neo4jActivity activity) {
        ActivityDto activityDto = createActivityDto(activity);
        ActivityConfig activityConfig = codeMapActivityConfig.get(activity.getCode());
        if (activityConfig != null) {
            activityDto.setAuthorityPrefix(activityConfig.getAuthorityPrefix());
            activityDto.setDependOnGroundEnd(activityConfig.getDependOnGroundEnd());
            activityDto.setPageFlag(activityConfig.getPageFlag());
            activityDto.setSimpleModelCode(activityConfig.getSimpleModelCode());
            activityDto.setServiceCode(activityConfig.getServiceCode());
            activityDto.setModelType(activityConfig.getModelType());
        }
        return activityDto;
    }

    /**
     * The model settings of a model-driven activity's page design.
     */
    public void fillInfoByPageDesign(PageDesign pageDesign) {
        this.serviceCode = pageDesign.getServiceCode();
        this.businessCode = pageDesign.getBusinessCode();
        this.workType = pageDesign.getWorkType();
        this.modelType = pageDesign.getModelType();
        this.simpleModelCode = pageDesign.getSimpleModelCode();
        this.simpleModelServiceCode = pageDesign.getSimpleModelServiceCode();
        this.simpleModelId = pageDesign.getSimpleModelId();
        this.supportNavigateFlag = pageDesign.getSupportNavigateFlag();
        this.navigateModelCode = pageDesign.getNavigateModelCode();
        this.navigateModelServiceCode = pageDesign.getNavigateModelServiceCode();
        this.navigateModelId = pageDesign.getNavigateModelId();
    }

    /**
     * The application the activity is related to; an activity without a relation keeps none.
     */
    public void fillInfoByApplicationRelation(ApplicationRelation applicationRelation) {
        if (applicationRelation == null) {
            return;
        }
        this.application = applicationRelation.getAppCode();
        this.applicationName = applicationRelation.getAppName();
    }
}
