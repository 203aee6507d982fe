package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ProcessConfigNode {
    private String allowInteractiveFlag;
    private String approvalNodes;
    private String batchApproval;
    private Map<?,?> bindForm;
    private String conditionList;
    private String conditionMode;
    private String conditionStartId;
    private String decisionConfig;
    private Boolean enableCustomDigest;
    private EndOutput endOutput;
    private Map<String,Object> executor;
    private List<FieldConfigNode> fieldConfig;
    private String id;
    private String interactiveAbleConfig;
    private String isHideKey;
    private Map<String,MultiLanguageDTO> lang;
    private Map<String,String> limitConfig;
    private Boolean milestone;
    private String modelSelObj;
    private String name;
    private Boolean openGroupSubmit;
    private Boolean openTaskMerge;
    private PageView pageView;
    private String parallelStartId;
    private Date planEndTime;
    private String queryConditions;
    private String sceneId;
    private String sceneSid;
    private String sort;
    private StrategyConfig strategyConfig;
    private Boolean supportConditionAssign;
    private String taskName;
    private String type;
    private Boolean urging;
}
