/*
 * A project definition stored in MongoDB: identity (code, application, tenant), publish state,
 * phases, task rules, executor and its init and end data states. formatNew rewrites a loaded
 * project into the copy named by a CaseCopyReqDto and clears its id so that saving inserts it
 * anew. objectId is the MongoDB _id and _pageModel is stored under the key pageModel.
 */
package com.drarenor.athena.mongodb.domain.task;

import com.drarenor.athena.domain.publish.PublishTenantInfo;
import com.drarenor.athena.domain.user.OperationUnit;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.process.SubApproveConditionDropDownConfig;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Field;

@Data
public class Project {
    private String adpKmDeployId;
    private String adpStatus;
    private List<PublishTenantInfo> adpTenantList;
    private String adpVersion;
    private String application;
    private Map<String,Object> asserts;
    private String atdpUniqueId;
    private String authorityPrefix;
    private String code;
    private String description;
    private String dueDateName;
    private DataStateDto end;
    private String engine;
    private String gptSessionId;
    private OperationUnit eocInfo;
    private String executeType;
    private Map<String,Object> executor;
    private String fromUiBoot;
    private String groupCode;
    private DataStateDto init;
    private Map<String,MultiLanguageDTO> lang;
    private String leadFromApp;
    private List<String> mainLineTasks;
    private Boolean manualAble;
    private String name;
    @Id
    private String objectId;
    private String pageCode;
    private String pattern;
    private UserDefinition personInCharge;
    private List<Phase> phases;
    private String primaryProjectCode;
    private String processId;
    private String projectFrom;
    private Boolean publishFlag;
    private Date publishTime;
    private Map<String,Object> sourceDetailAction;
    private Map<String,Object> sourceDetailActionObject;
    private String sourceEntityName;
    private String sourceName;
    private SubApproveConditionDropDownConfig subApproveConditionDropDownConfig;
    private Boolean supportConditionAssign;
    private ProjectTarget target;
    private Boolean taskCanCustom;
    private List<TaskRule> taskRules;
    private String tenantId;
    private String type;
    /**
     * The Java field starts with an underscore but the stored key is pageModel, so queries on this
     * value must use pageModel.
     */
    @Field("pageModel")
    private String _pageModel;

    /**
     * Turns a copied project into the copy named by the request: new id, code, name and tenant (and main project
     * where the request names one).
     */
    public void formatNew(CaseCopyReqDto caseCopyReqDto) {
        // Project does not extend MongoBaseDto, so unlike Task.formatNew this fills no create or
        // edit info.
        this.objectId = null;
        this.code = caseCopyReqDto.getNewProjectCode();
        this.name = caseCopyReqDto.getNewProjectName();
        // tenantId takes the request's tenantIds string as it is; nothing here splits it.
        this.tenantId = caseCopyReqDto.getTenantIds();
        // With no primary project code in the request, the copy keeps the primaryProjectCode it
        // was loaded with; a null request value never clears it.
        if (caseCopyReqDto.getPrimaryProjectCode() != null) {
            this.primaryProjectCode = caseCopyReqDto.getPrimaryProjectCode();
        }
    }
}
