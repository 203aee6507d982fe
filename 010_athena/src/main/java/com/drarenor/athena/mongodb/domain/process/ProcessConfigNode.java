package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.task.InputData;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ProcessConfigNode {
    private List<Map<String, Object>> _buttons;
    private NodeConfig config;
    private List<FieldInfo> fieldInfos;
    private String _nodeId;
    private String _nodeType;
    private String allowInteractiveFlag;
    private String approvalNodes;
    private Map<String, Object> batchApproval;
    private Map<String, Object> bindForm;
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

    /**
     * The type-specific settings of a node: the input data of a task node, how a Wait node is woken up, who and what
     * a task is handed to on reassignment, the drop-down of a sub-approval condition.
     */
    @Data
    public static class NodeConfig {
        private InputData inputData;
        private WakeupConfig wakeupConfig;
        private Map<String, Object> transferExecutor;
        private ActionMapping transferAction;
        private SubApproveConditionDropDownConfig subApproveConditionDropDownConfig;
    }

    /**
     * How a Wait node is woken up: the strategy ("manual" ...), its type, and the script and unique keys that find
     * the waiting data.
     */
    @Data
    public static class WakeupConfig {
        private String wakeupStrategy;
        private String type;
        private String script;
        private String uniKeys;
    }

    /**
     * A field a data node maps: where its value comes from ("constant" ...), the field's type and the value.
     */
    @Data
    public static class FieldInfo {
        private String paramType;
        private String fieldType;
        private Object fieldValue;
    }
}
