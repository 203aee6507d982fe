/*
 * Maps a process definition to the MongoDB "process" collection, holding its identity, naming,
 * version counters, status, trigger setup, flow graph, variable lists, form and event bindings,
 * and publish and revision state. Lombok generates the getters, setters and toString, so the class
 * has no logic of its own beyond defaults and constructors. New instances start with publishFlag
 * false and adpStatus set to the code of VersionStatusEnum.DESIGN_STATE, whichever constructor is
 * used. The five-argument constructor fills only a few fields and stores the application name on
 * the BaseObject parent.
 */
package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.domain.publish.PublishTenantInfo;
import com.drarenor.athena.domain.user.OperationUnit;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.mongodb.domain.BaseObject;
import com.drarenor.athena.mongodb.domain.task.DueDateTimeDistance;
import com.drarenor.athena.mongodb.domain.task.InputData;
import com.drarenor.athena.mongodb.domain.task.PlanEndTimeDefinition;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Because callSuper is false, the generated equals and hashCode compare only the fields declared
 * in this class. Two instances that differ only in inherited BaseObject fields, such as
 * application, count as equal.
 */
@Setter
@Getter
@ToString
@Document(collection = "process")
@Tag(name = "Process实体类")
@EqualsAndHashCode(callSuper = false)
public class Process extends BaseObject {
	//主键id
	@Id
	private String objectId;
	//流程ID
	private String processId;
	//版本对应的名称无关的唯一编码
	private String code;
	//流程名称
	private String processName;
	//流程类型 1-单个流程 2-流程组
	private Integer processType;
	//状态 *0：草稿 1：发布态 2：禁用
	private Integer status;
	//dt真对象code
	private String businessCode;
	//dt真对象名称
	private String businessName;
	//租户ID
	private String tenantId;
	//流程版本 由四组成 [设计第一版本：当前版本： 发布版本： 发布状态]
	private String version;
	//设计第一版本
	private Integer designVersion;
	//当前版本
	private Integer processVersion;
	private String projectCode;
	//发起限制约束
	private Map<String, String> limitConfig;
	//是否被设计器打开
	private Boolean isDesignerSet;
	//流程配置
	private ProcessConfig processConfig;
	// 表单信息
	private Map<String, Object> bindForm;
	//事件信息
	private List<Map<String, String>> events;
	//触发方式 REST/TIMER/EVENT
	private String triggerType;
	//触发方式对应的任务配置信息
	private ProcessTriggerConfig triggerConfig;
	//流程图
	private ProcessFlowGraph flowGraph;
	// 平台定位URL
	private String processPath;
	//是否已发布
	private Boolean publishFlag = false;
	// 发布时间
	private Date publishTime;
	//业务模型code
	private String businessModelCode;
	//业务服务code
	private String businessServiceCode;
	//记录流程添加到对应租户的下次执行还是下下次执行
	private List<PublishTenantInfo> adpTenantList;
	//唯一标识
	private String atdpUniqueId;
	//流程说明
	private String description;
	//合并执行
	private Boolean merge;
	//任务到期时间
	private DueDateTimeDistance dueDateTimeDistance;
	//合并任务对应的字段
	private List<String> mergeFields;
	//自定义变量
	private List<CustomVariable> customVariables;
	//系统变量
	private List<CustomVariable> systemVariable;
	//业务对象变量
	private List<CustomVariable> businessObjectVariables;
	//机构变量
	private List<CustomVariable> mechanismVariables;
	private List<CustomVariable> dtdVariable;
	//自定义变量
	private Map<String, Object> customVariable;
	//必须存在的变量信息
	private Map<String, Object> requiredVariables;
	//文件发布之后的部署id
	private String adpKmDeployId;
	//流程新增方式设定 object_perspective:业务对象视角  resource_perspective:资源视角
	@Schema(description = "object_perspective:业务对象视角  resource_perspective:资源视角")
	private String addSourceType;

	//文件发布之后的部署版本
	private String adpVersion;
	//修订次数
	private Integer adpRemarkNumber;
	//adp流程的状态：是否已发布/未修订/修订中（同atdp状态一致）
	private String adpStatus = VersionStatusEnum.DESIGN_STATE.getCode();

	// 事件排程执行期限定义
	private PlanEndTimeDefinition planEndTime;
	// 事件综合输入配置
	private InputData inputData;
	// service-bom 相关信息
	private OperationUnit eocInfo;
	// 流程类型: apg/agent/process
	private String adpType;
	// 1、ADP流程修订或者发布；2、场景-拜访有机需求：【1-外出拜访】&【2-到达客户地点拜访】「外出拜访、客户地点拜访 流程引用code」
	private String taskCode;
	// 请参见PersonScopeRsp类
	private Map<String, Object> personInCharge;
	// 是否为常驻型agent: 当前仅agent使用
	private Boolean daemon;
	// 流程是否支持条件分配 当前仅apg使用
	private Boolean supportConditionAssign;
	// 审批组件子流程审批条件下拉配置 true：仅展示的审批条件包含多结果(单个审批节点的审批条件结果大于3个，或者子流程的审批条件大于等于2个) false:都可以展示
	private SubApproveConditionDropDownConfig subApproveConditionDropDownConfig;
	// 修订/发布提示
	private String adpRemark;
	// 是否允许交互任务发布/修订
	private Boolean allowInteractiveFlag;
	// 交互任务的开关定义
	private InteractiveAbleConfig interactiveAbleConfig;
	private String engine;

	/**
	 * Declared explicitly because adding the five-argument constructor removes Java's implicit
	 * no-argument one. Callers that create an empty instance and fill it through setters depend on
	 * this constructor. The field initializers for publishFlag and adpStatus still run here.
	 */
	public Process() {
	}

	/**
	 * Sets only status, businessCode, triggerType, processName and the inherited application.
	 * Every other field is left null, apart from the publishFlag and adpStatus defaults.
	 */
	public Process(String businessCode, String triggerType, Integer status, String processName, String applicationName) {
		this.status = status;
		this.businessCode = businessCode;
		this.triggerType = triggerType;
		this.processName = processName;
		// The application name is stored in BaseObject through its setter, not in this class. As a
		// result, it plays no part in this class's equals or hashCode.
		super.setApplication(applicationName);
	}
}
