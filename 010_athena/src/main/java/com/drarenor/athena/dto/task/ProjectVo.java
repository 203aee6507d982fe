/*
 * Carries a project definition as a mutable bean: identity and naming, task and phase structure,
 * assignment and execution rules, trigger and scenario settings, multi-language text, and publish
 * and engine options. The only computed value is adpStatus, which is filled when the object is
 * built. Every other field starts null except subTasks, which starts as an empty list. Lombok
 * generates accessors only for fields that lack a hand-written one, so the explicit methods below
 * and the generated ones together cover every field. Bean Validation checks code and application
 * through the Save group, and the class-level group sequence sets the order of default validation.
 */
package com.drarenor.athena.dto.task;

import com.drarenor.athena.domain.publish.PublishTenantInfo;
import com.drarenor.athena.domain.user.OperationUnit;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.process.InteractiveAbleConfig;
import com.drarenor.athena.mongodb.domain.process.SubApproveConditionDropDownConfig;
import com.drarenor.athena.mongodb.domain.task.AssignConfig;
import com.drarenor.athena.mongodb.domain.task.AtmcData;
import com.drarenor.athena.mongodb.domain.task.CustomSkipConfig;
import com.drarenor.athena.mongodb.domain.task.DataStateDto;
import com.drarenor.athena.mongodb.domain.task.DueDateTimeDistance;
import com.drarenor.athena.mongodb.domain.task.ExecuteRule;
import com.drarenor.athena.mongodb.domain.task.GroupSetting;
import com.drarenor.athena.mongodb.domain.task.Identity;
import com.drarenor.athena.mongodb.domain.task.InputData;
import com.drarenor.athena.mongodb.domain.task.Phase;
import com.drarenor.athena.mongodb.domain.task.ProjectTarget;
import com.drarenor.athena.mongodb.domain.task.TaskRule;
import com.drarenor.athena.mongodb.domain.task.UserDefinition;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.validate.ValidateGroup;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jakarta.validation.GroupSequence;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * The group sequence replaces the default group. Validating with no group runs Save, then Delete,
 * then this class's own default constraints, and stops at the first group that reports a
 * violation, so an empty code is reported before any later group is checked. Lombok's equals,
 * hashCode and toString use every non-static field, including adpStatus and the mutable lists and
 * maps. Changing any field after the object is put in a hash set or map key therefore breaks
 * lookup. Two copies that differ only in adpStatus are unequal.
 */
@GroupSequence({ValidateGroup.Save.class, ValidateGroup.Delete.class, ProjectVo.class})
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ProjectVo {

    // Checked when validating with the Save group, and with the default group, whose sequence
    // starts with Save. @NotEmpty rejects null and "" but accepts
    // a string of spaces. Delete validation alone does not require it.
    @NotEmpty(groups = ValidateGroup.Save.class)
    private String code;
    private String groupCode;
    private String name;
    private String description;
    private DataStateDto init;
    private DataStateDto end;
    private UserDefinition personInCharge;
    private List<AtmcData> atmcDatas;
    private String executeType;
    private String type;
    // This field and dateTimeDistance share a type but are stored separately; setting one never
    // changes the other.
    private DueDateTimeDistance dueDateTimeDistance;
    private DueDateTimeDistance dateTimeDistance;
    private ProjectTarget target;
    private String pattern;
    private Boolean manualAble;
    private Boolean merge;
    // Typed as Object, so any value is accepted and returned unchanged; callers must check the
    // runtime type themselves, as must callers of dueDateName.
    private Object sourceName;
    private Object dueDateName;
    private String sourceEntityName;
    // Held by reference. The getter hands out the same map, so a caller's edits change this
    // object.
    private Map<String, Object> sourceDetailAction;
    private List<String> mergeFields;
    private AssignConfig assignConfig;
    private UserDefinition relatedUsers;//相关人员
    private String pageCode;
    private List<String> mainLineTasks;
    private String primaryProjectCode;
    private List<TaskRule> taskRules;
    private ExecuteRule executeRule;
    private String tenantId;
    private String version;
    private String pluginId;
    // Null until set; no empty map is created, so callers must check for null before reading
    // entries.
    private Map<String, MultiLanguageDTO> lang;
    // Same rule as code: required for Save and default validation, and whitespace-only text passes.
    @NotEmpty(groups = ValidateGroup.Save.class)
    private String application;
    private String applicationName;
    private String remark;
    // The only collection given a default. A new instance reports an empty list rather than null,
    // unless setSubTasks later stores null.
    private List<SimpleTaskDto> subTasks = new ArrayList<>();
    private Boolean milestone;
    private List<Phase> phases;
    private Integer score;
    // The hand-written accessors keep the underscore, giving get_class and set_class, and Lombok
    // adds none for this field because those names already exist.
    private String _class;
    private InputData inputData;
    private String authorityPrefix;
    private GroupSetting groupSetting;
    // Like the other Boolean flags here, this is a wrapper with three states. An unset value is
    // null, and unboxing it in a condition such as if (getAssignAble()) throws
    // NullPointerException.
    private Boolean assignAble;
    //数据集
    private String datamap;
    private List<Identity> presetVariables;
    // Exposed through get_pageModel and set_pageModel, which keep the leading underscore.
    private String _pageModel;
    //场景：single:单一 combination: 组合
    @Schema(description = "single:单一 ，combination:组合")
    private String projectFrom;
    // Stored as a plain String, so values outside the four listed pass through unchecked.
    @Schema(description = "page:界面触发," +
            "monitorRule:定时触发," +
            "event:事件触发," +
            "project:手动发起项目")
    private String triggerType;
    //扩展字段
    private Map<String, Object> extendFields;

    //当前场景参与的企业：供应链
    private Map<String, Object> executor;
    // Null when unset, not false; unboxing a null here throws NullPointerException.
    private Boolean daemon;
    //ADP
    private String adpVersion;
    //自促配置
    private Boolean taskCanCustom;
    private CustomSkipConfig customSkipConfig;
    // Set once, when the instance is built, from CurThreadInfoUtils.getAdpStatus(). An empty or
    // null result becomes null, and any other text is kept as is. For example, "" gives null,
    // while "x" gives "x". No explicit accessor exists, so Lombok supplies getAdpStatus and
    // setAdpStatus, and a later set overrides the captured value.
    private String adpStatus = StringUtils.isNotEmpty(CurThreadInfoUtils.getAdpStatus()) ? CurThreadInfoUtils.getAdpStatus() : null;
    // This field and the ones after it have no hand-written accessors; Lombok generates
    // getSupportConditionAssign and the matching setters and getters.
    private Boolean supportConditionAssign;
    private SubApproveConditionDropDownConfig subApproveConditionDropDownConfig;

    /**
     * 上线EOC生成物
     */
    private OperationUnit eocInfo;
    // Null until set; Lombok supplies the accessors, and the list is stored by reference.
    private List<PublishTenantInfo> adpTenantList;

    /**
     * 项目绑定到引擎类型
     */
    private String engine;
    /**
     * 项目是否支持交互
     */
    private Boolean allowInteractiveFlag;
    /**
     * allowInteractiveFlag为true时该交互配置是开启
     */
    private InteractiveAbleConfig interactiveAbleConfig;

    // Returns the stored value without checking it. Only a validator run with Save or the default
    // sequence enforces the non-empty rule, so this can still return null or "".
    public String getApplication() {
        return application;
    }

    // Stores the value as given, including null or blank, and runs no validation.
    public void setApplication(String application) {
        this.application = application;
    }

    public Map<String, MultiLanguageDTO> getLang() {
        return lang;
    }

    public void setLang(Map<String, MultiLanguageDTO> lang) {
        this.lang = lang;
    }

    // Returns the live list, not a copy, so adding to the result changes this object's sub-tasks.
    public List<SimpleTaskDto> getSubTasks() {
        return subTasks;
    }

    // Replaces the whole list reference. Passing null drops the default empty list, and later
    // callers of getSubTasks then receive null.
    public void setSubTasks(List<SimpleTaskDto> subTasks) {
        this.subTasks = subTasks;
    }

    public String getCode() {
        return code;
    }

    // Accepts null or empty without complaint; the @NotEmpty rule is applied only when a validator
    // runs.
    public void setCode(String code) {
        this.code = code;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) { this.groupCode = groupCode; }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DataStateDto getInit() {
        return init;
    }

    public void setInit(DataStateDto init) {
        this.init = init;
    }

    public DataStateDto getEnd() {
        return end;
    }

    public void setEnd(DataStateDto end) {
        this.end = end;
    }

    public UserDefinition getPersonInCharge() {
        return personInCharge;
    }

    public void setPersonInCharge(UserDefinition personInCharge) {
        this.personInCharge = personInCharge;
    }

    public List<AtmcData> getAtmcDatas() {
        return atmcDatas;
    }

    public void setAtmcDatas(List<AtmcData> atmcDatas) {
        this.atmcDatas = atmcDatas;
    }

    public String getExecuteType() {
        return executeType;
    }

    public void setExecuteType(String executeType) {
        this.executeType = executeType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public DueDateTimeDistance getDueDateTimeDistance() {
        return dueDateTimeDistance;
    }

    public void setDueDateTimeDistance(DueDateTimeDistance dueDateTimeDistance) {
        this.dueDateTimeDistance = dueDateTimeDistance;
    }

    public DueDateTimeDistance getDateTimeDistance() {
        return dateTimeDistance;
    }

    public void setDateTimeDistance(DueDateTimeDistance dateTimeDistance) {
        this.dateTimeDistance = dateTimeDistance;
    }

    public ProjectTarget getTarget() {
        return this.target;
    }

    public void setTarget(ProjectTarget target) {
        this.target = target;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    // Returns the wrapper as stored, so an unset flag comes back as null, not false; merge at the
    // next accessor behaves the same way.
    public Boolean getManualAble() { return manualAble; }

    public void setManualAble(Boolean manualAble) { this.manualAble = manualAble; }

    public Boolean getMerge() { return merge; }

    public void setMerge(Boolean merge) { this.merge = merge; }

    public Object getSourceName() {
        return sourceName;
    }

    public void setSourceName(Object sourceName) {
        this.sourceName = sourceName;
    }

    public Object getDueDateName() {
        return dueDateName;
    }

    public void setDueDateName(Object dueDateName) {
        this.dueDateName = dueDateName;
    }

    public String getSourceEntityName() { return sourceEntityName; }

    public void setSourceEntityName(String sourceEntityName) { this.sourceEntityName = sourceEntityName; }

    public Map<String, Object> getSourceDetailAction() { return sourceDetailAction; }

    public void setSourceDetailAction(Map<String, Object> sourceDetailAction) { this.sourceDetailAction = sourceDetailAction; }

    // Returns the caller's list by reference; no copy is made on get or set.
    public List<String> getMergeFields() { return mergeFields; }

    public void setMergeFields(List<String> mergeFields) { this.mergeFields = mergeFields; }

    public AssignConfig getAssignConfig() {
        return assignConfig;
    }

    public void setAssignConfig(AssignConfig assignConfig) {
        this.assignConfig = assignConfig;
    }

    public UserDefinition getRelatedUsers() {
        return relatedUsers;
    }

    public void setRelatedUsers(UserDefinition relatedUsers) {
        this.relatedUsers = relatedUsers;
    }

    public String getPageCode() {
        return pageCode;
    }

    public void setPageCode(String pageCode) {
        this.pageCode = pageCode;
    }

    public List<String> getMainLineTasks() {
        return mainLineTasks;
    }

    public void setMainLineTasks(List<String> mainLineTasks) {
        this.mainLineTasks = mainLineTasks;
    }

    public String getPrimaryProjectCode() {
        return primaryProjectCode;
    }

    public void setPrimaryProjectCode(String primaryProjectCode) {
        this.primaryProjectCode = primaryProjectCode;
    }

    public List<TaskRule> getTaskRules() {
        return taskRules;
    }

    public void setTaskRules(List<TaskRule> taskRules) {
        this.taskRules = taskRules;
    }

    public ExecuteRule getExecuteRule() {
        return executeRule;
    }

    public void setExecuteRule(ExecuteRule executeRule) {
        this.executeRule = executeRule;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Boolean getMilestone() {
        return milestone;
    }

    public void setMilestone(Boolean milestone) {
        this.milestone = milestone;
    }

    public List<Phase> getPhases() {
        return phases;
    }

    public void setPhases(List<Phase> phases) {
        this.phases = phases;
    }

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    // Hand-written, so Lombok skips generating its own get_class.
    public String get_class() {
        return _class;
    }

    public void set_class(String _class) {
        this._class = _class;
    }

    public InputData getInputData() {
        return inputData;
    }

    public void setInputData(InputData inputData) {
        this.inputData = inputData;
    }

    public String getAuthorityPrefix() {
        return authorityPrefix;
    }

    public void setAuthorityPrefix(String authorityPrefix) {
        this.authorityPrefix = authorityPrefix;
    }

    public GroupSetting getGroupSetting() {
        return groupSetting;
    }

    public void setGroupSetting(GroupSetting groupSetting) {
        this.groupSetting = groupSetting;
    }

    public Boolean getAssignAble() {
        return assignAble;
    }

    public void setAssignAble(Boolean assignAble) {
        this.assignAble = assignAble;
    }

    public String getDatamap() {
        return datamap;
    }

    public void setDatamap(String datamap) {
        this.datamap = datamap;
    }

    public List<Identity> getPresetVariables() {
        return presetVariables;
    }

    public void setPresetVariables(List<Identity> presetVariables) {
        this.presetVariables = presetVariables;
    }

    // Hand-written accessor that keeps the underscore in the property name.
    public String get_pageModel() {
        return _pageModel;
    }

    public void set_pageModel(String _pageModel) {
        this._pageModel = _pageModel;
    }

    public String getProjectFrom() {
        return projectFrom;
    }

    public void setProjectFrom(String projectFrom) {
        this.projectFrom = projectFrom;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public Map<String, Object> getExtendFields() {
        return extendFields;
    }

    public void setExtendFields(Map<String, Object> extendFields) {
        this.extendFields = extendFields;
    }

    // Returns the stored map itself; entries added by a caller become part of this object.
    public Map<String, Object> getExecutor() {
        return executor;
    }

    public void setExecutor(Map<String, Object> executor) {
        this.executor = executor;
    }

    public Boolean getDaemon() {
        return daemon;
    }

    public void setDaemon(Boolean daemon) {
        this.daemon = daemon;
    }

    public String getAdpVersion() {
        return adpVersion;
    }

    public void setAdpVersion(String adpVersion) {
        this.adpVersion = adpVersion;
    }

    // Null when never set. Callers testing it directly must handle null before unboxing.
    public Boolean getTaskCanCustom() {
        return taskCanCustom;
    }

    public void setTaskCanCustom(Boolean taskCanCustom) {
        this.taskCanCustom = taskCanCustom;
    }

    // No default is created, so this returns null until setCustomSkipConfig is called.
    public CustomSkipConfig getCustomSkipConfig() {
        return customSkipConfig;
    }

    public void setCustomSkipConfig(CustomSkipConfig customSkipConfig) {
        this.customSkipConfig = customSkipConfig;
    }
}
