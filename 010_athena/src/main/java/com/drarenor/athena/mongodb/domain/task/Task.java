/*
 * A task definition stored in MongoDB, with audit fields from MongoBaseDto. Its stateMaps are the
 * source of the derived from and to sets: buildData recomputes both and allDateStates merges them,
 * so the sets reflect the state maps only after buildData has run since their last change.
 * formatNew turns a loaded task into the copy named by a CaseCopyReqDto, clearing its id and
 * refilling the create and edit info.
 */
package com.drarenor.athena.mongodb.domain.task;

import com.drarenor.athena.domain.user.OperationUnit;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Field;

@Data
@EqualsAndHashCode(callSuper = false)
public class Task extends MongoBaseDto {
    private String adpStatus;
    private String adpType;
    private String adpVersion;
    private String allowSubLevel;
    private String application;
    private List<AtmcData> atmcDatas;
    private String category;
    private String code;
    private String comeFromTaskCode;
    private String comeFromTaskName;
    private Boolean customCanSkip;
    private List<TaskDataFeature> dataFeatures;
    private List<DataTransRule> dataTransRules;
    private String designType;
    private String driveType;
    private OperationUnit eocInfo;
    private String events;
    private String executeType;
    private Map<String,Object> extendFields;
    private FeeInfo feeInfo;
    private FormTaskFieldConfig fieldConfig;
    private String flowCode;
    /**
     * Derived by buildData from the state maps' inputs; it is not kept in step with stateMaps on
     * its own.
     */
    private Set<String> from;
    private String groupCode;
    private Map<String,MultiLanguageDTO> lang;
    private TaskListener listener;
    private String name;
    private String gptSessionId;
    @Id
    private String objectId;
    private String pageCode;
    private String pattern;
    private String patternType;
    private String priority;
    private String processId;
    private String projectCode;
    private String relaDataEntryCode;
    private List<ExceptionResolvePlan> resolvePlans;
    private String skillCode;
    private List<String> startApproveActivity;
    private List<StateMap> stateMaps;
    private String subApproveConditionDropDown;
    private String templateId;
    private String tenantId;
    private Set<String> to;
    private String type;
    private int versionNumber;
    @Field("pageModel")
    private String _pageModel;

    /**
     * Derives the data states the task reads (from: the state maps' inputs) and writes (to: the
     * state maps' output values).
     */
    public void buildData() {
        // Sets remove duplicates, e.g. maps with inputs A and A and outputs {x: B, y: C} and {z:
        // B} give from = {A} and to = {B, C}.
        Set<String> fromStates = new HashSet<>();
        Set<String> toStates = new HashSet<>();
        // With no state maps both sets become empty, never null, and replace any previous values.
        if (this.stateMaps != null) {
            for (StateMap stateMap : this.stateMaps) {
                if (stateMap.getInput() != null) {
                    fromStates.add(stateMap.getInput());
                }
                if (stateMap.getOutput() != null) {
                    // Only output values count, the keys are ignored, and null values are skipped.
                    stateMap.getOutput().values().stream().filter(Objects::nonNull).forEach(toStates::add);
                }
            }
        }
        this.from = fromStates;
        this.to = toStates;
    }

    /**
     * Union of from and to; either may be null if buildData never ran, so each is checked. A new
     * set is returned, so changing it leaves the task unchanged.
     */
    public Set<String> allDateStates() {
        Set<String> states = new HashSet<>();
        if (this.from != null) {
            states.addAll(this.from);
        }
        if (this.to != null) {
            states.addAll(this.to);
        }
        return states;
    }

    /**
     * Turns a copied task into the copy named by the request: new id, code, name and tenant (and project where
     * the request names one).
     */
    public void formatNew(CaseCopyReqDto caseCopyReqDto) {
        // Clearing the id makes the save insert a new document instead of updating the source
        // task.
        this.objectId = null;
        this.code = caseCopyReqDto.getNewTaskCode();
        this.name = caseCopyReqDto.getNewTaskName();
        this.tenantId = caseCopyReqDto.getTenantIds();
        // If the request names no primary project, the copy stays in the source task's project.
        if (caseCopyReqDto.getPrimaryProjectCode() != null) {
            this.projectCode = caseCopyReqDto.getPrimaryProjectCode();
        }
        // Create info is filled first and edit info second, both through UserHelper, once the
        // copy's own fields are set.
        UserHelper.fillCreateInfo(this);
        UserHelper.fillEditInfo(this);
    }
}
