/*
 * Describes an activity as a Neo4j OGM node entity, with Lombok generating its accessors, equals,
 * hashCode and toString. Fields marked @Transient are left out of the graph mapping but still
 * travel with the object, so they have to be filled in some other way before use. The creates list
 * is mapped as outgoing "Creates" relationships to data entity nodes. All other fields take part
 * in the OGM mapping of this node.
 */
package com.drarenor.athena.dto.pageDesigner.fromKg;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.neo4j.ogm.annotation.NodeEntity;
import org.neo4j.ogm.annotation.Relationship;
import org.neo4j.ogm.annotation.Transient;

@Data
@NodeEntity
public class ActivityKgDto {
    //租户id
    private String tenantId;
    //活动code
    private String code;
    //活动标题
    private String title;
    //活动副标题
    private String subTitle;
    //活动描述
    private String description;
    //活动副描述
    private String subDescription;
    //所属app
    private String nameSpace;
    //是否多选
    private Boolean multipleSelect;
    //活动获取数据
    @Transient
    private Map<String,Object> getDataAction;
    //关联查询
    @Transient
    private List<Map<String,Object>> relationQueries;
    //提交操作
    @Transient
    private List<Map<String,Object>> submitActions;
    //汇总字段
    @Transient
    private List<Map<String,Object>> summaryFields;
    //过滤器(搜索器)
    @Transient
    private List<Map<String,Object>> filters;
    //操作
    @Transient
    private List<Map<String,Object>> operations;
    //分组字段
    @Transient
    private List<Map<String,Object>> groupFields;
    //获取业务任务数据
    @Transient
    private Map<String,Object> getTaskData;
    //检查项
    @Transient
    private List<Map<String,Object>> checkItems;
    //理由
    @Transient
    private Map<String,Object> reason;
    //活动获取公式
    @Transient
    private Map<String,Object> getFormulaAction;
    /**
     * These have no comment of their own. Like the annotated maps above, they are excluded from
     * the node's persisted properties.
     */
    @Transient
    private Map<String,Object> countItems;
    /**
     * Held as a loose map, so no type checking applies to its keys or values.
     */
    @Transient
    private Map<String,Object> dataSources;
    /**
     * A list that can be null or empty. Lombok adds no default value and no null check.
     */
    @Transient
    private List<Map<String,Object>> dataFilters;
    /**
     * Same rules as dataFilters: it is not persisted and may be null.
     */
    @Transient
    private List<Map<String,Object>> dataProcessors;
    /**
     * This is the last transient map before the persisted fields start again.
     */
    @Transient
    private Map<String,Object> pages;

    private ExpectedDuration expectedDuration;
    //活动名称
    private String name;
    //优先级
    private Integer emergency;
    //序列，顺序
    private Integer sequence;
    //执行类型
    private String executeType;
    //类别
    private String category;
    //模式
    private String pattern;
    //里程碑标识
    private Boolean milestone;
    //展示流程
    private Boolean showFlow;
    //起始审核节点code
    private List<String> startApproveActivity;
    //起始审核节点名称
    private String startApproveActivityName;
    //目标活动code
    private String targetApproveActivity;
    //审批类型
    @Deprecated
    private Integer approveType;
    //分组分发方式
    @Deprecated
    private Integer groupDispatchType;
    //审批列表
    @Transient
    @Deprecated
    private List<ActivityApproveKg> approves;
    //决策
    @Deprecated
    private String decisionRule;
    //审批层数
    private String approveLevel;
    //审批
    private ApproveInfoKg approve;
    //允许启动子层级
    private Boolean allowSubLevel;
    //带审批签核
    private Boolean needEnableApprove;
    //动态审批人
    private List<DynamicApproveInfoKg> dynamicApproves;
    //活动通知人设定
    @Transient
    private List<MessageKg> messages;
    //活动附件
    private Object attachment;
    //活动变量
    private Map<String, Object> activityParameter;
    //生成DATA
    @Relationship(type = "Creates")
    private List<DataEntityKg> creates;
    //标识
    private String activityId;
    //标识名称
    private Object activityName;
    //是否合并
    private Boolean merge;
    //逾期处理
    private List<OverdueRuleKg> overdueRules;
    //允许转派
    private Boolean assignAble;
    //转派人
    private UserDefinitionKg assignTo;
    //转派配置
    private AssignConfigKg assignConfig;
    //值守人
    private UserDefinitionKg personOnDuty;
    //助理
    private UserDefinitionKg assistant;
    //相关人员设置
    private UserDefinitionKg relatedUsers;
    //扩展字段
    @Transient
    private Map<String,Object> extendFields;
    //权限前缀
    private String authorityPrefix;
    //审批人计划描述
    private String approvePlanDesc;
    //控制依赖接地结束的节点
    private Boolean dependOnGroundEnd;
    //流程组织单元
    private EocUnitKg process_EOC;
    //扩展配置集合
    private Map<String, Object> config;
    //分组code
    private String groupCode;
    //预设变量
    private Object presetVariables;
    //多语言
    private Map<String,MultiLanguageDTO> lang;
    //多语言
    private Map<String,Map<String,String>> lang2;

}
