/*
 * Stores one version of an assistant's semantic model as a MongoDB document and holds the rules
 * for creating it, numbering its versions, validating actions and moving it between states. A
 * brand-new model starts at base 1.0 and train 1.1. Rebuilding from an earlier model raises the
 * base major and restarts training at .1. A retrain copies the earlier model and takes the train
 * version the caller supplies. The status, versionStatus and applyStatus flags are set by the
 * torsionState methods and folded into one display code by convergeGatherStatus. The nested
 * Estimate and ModelIntent types hold evaluation results and the intents built from scenes.
 */
package com.drarenor.athena.asa.domain.model;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.drarenor.athena.asa.controller.model.dto.AssistantModelAddDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelTrainDto;
import com.drarenor.athena.asa.domain.scene.AssistantScene;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.mongodb.domain.BaseObject;
import com.drarenor.athena.mongodb.domain.application.Application;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Setter
@Getter
@EqualsAndHashCode(callSuper = false)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Document(collection = "asa_assistant_model")
public class AssistantProjectModel extends BaseObject {

    /**
     * Every factory here leaves this null, so saving through Spring Data inserts a new document
     * instead of overwriting the model it was derived from.
     */
    @Id
    private String objectId;

    /**
     * Set from IdUtil.fastSimpleUUID, so each derived model gets a fresh code while
     * originalModelCode points back to its source.
     */
    private String modelCode;

    private String modelName;

    /**
     * For new models this is taken from the dto's assistant code; derived models inherit it from
     * the source model.
     */
    private String projectCode;

    /**
     * These initial values hold only for instances built with new; constructNewModel then replaces
     * them with whatever the dto carries.
     */
    private String language = "zh_hans";

    private List<Integer> modelTypes;

    private String llmModel;

    private Integer testDataNum = 20;

    private Integer trainDataNum = 150;

    private Integer noneDataNum = 150;

    private Integer trainOptDataNum = 3;

    /**
     * Always written as "major.0", for example "1.0", then "2.0" after incrementBaseVersion.
     */
    private String baseVersion;

    /**
     * Written as "major.minor"; the minor part grows as a number, so "2.9" is followed by "2.10".
     */
    private String trainVersion;

    /**
     * constructNewModel sets this to 0; derived models only get a value if the retrain copy
     * carries one over.
     */
    private Integer deployStatus;

    /**
     * 1 means the model is applied, which blocks deletion and makes convergeGatherStatus report 4;
     * each factory resets it to 0.
     */
    private Integer applyStatus;

    private Integer comparePre;

    /**
     * 1 means valid and 0 means invalid, as set by torsionStateToValid and torsionStateToInvalid.
     */
    private Integer status;

    /**
     * 0 draft, 1 evaluating, 2 evaluation succeeded, 3 evaluation failed, matching the
     * torsionState methods.
     */
    private Integer versionStatus;

    private List<ModelIntent> modelIntents;

    private String llmPromptId;

    private String llmPrompt;

    private Boolean llmPromptMFlag = false;

    private Estimate estimate;

    private Date createTime;

    /**
     * Filled only by the retrain factory, with the source model's trainVersion.
     */
    private String originalVersion;

    private String originalModelCode;

    private String introduction;

    private Long testCount;

    private Long trainCount;

    private Long trainOptCount;

    private Long ngCount;

    private String deployModel1;

    /**
     * Not written to MongoDB; nothing in this class assigns it.
     */
    @Transient
    private Integer gatherStatus;

    /**
     * 新建模型
     */
    public static AssistantProjectModel constructNewModel(AssistantModelAddDto dto, Application application, List<AssistantScene> assistantScenes) {
        // Built with new so the field defaults apply to anything the dto does not cover.
        AssistantProjectModel assistantProjectModel = new AssistantProjectModel();
        assistantProjectModel.setModelCode(IdUtil.fastSimpleUUID());
        assistantProjectModel.setModelName(dto.getModelName());
        assistantProjectModel.setApplication(dto.getAssistantCode());
        assistantProjectModel.setProjectCode(dto.getAssistantCode());
        assistantProjectModel.setLanguage(dto.getLanguage());
        assistantProjectModel.setModelTypes(dto.getModelTypes());
        assistantProjectModel.setLlmModel(dto.getLlmModel());
        assistantProjectModel.setTestDataNum(dto.getTestDataNum());
        assistantProjectModel.setTrainDataNum(dto.getTrainDataNum());
        assistantProjectModel.setNoneDataNum(dto.getNoneDataNum());
        assistantProjectModel.setTrainOptDataNum(dto.getTrainOptDataNum());
        // baseVersion must be set before incrementTrainVersion runs, because that method splits
        // it; trainVersion is still blank here, so the result is "1.1".
        assistantProjectModel.setBaseVersion("1.0");
        assistantProjectModel.setTrainVersion(assistantProjectModel.incrementTrainVersion());
        assistantProjectModel.setDeployStatus(0);
        assistantProjectModel.setEstimate(new Estimate());
        assistantProjectModel.setModelIntents(getIntents(assistantScenes));
        assistantProjectModel.setIntroduction(application.getDescription());
        assistantProjectModel.setCreateTime(new Date());
        // Starts the model as a valid draft that is not applied.
        assistantProjectModel.torsionStateToAddModel();
        return assistantProjectModel;
    }

    /**
     * Builds the next major version from an earlier model. For example, a source at base "1.0"
     * gives base "2.0" and train "2.1". The sample-size fields are not copied, so they keep the
     * class defaults.
     */
    public static AssistantProjectModel constructAfterModel(AssistantProjectModel beforeModel, Application application, List<AssistantScene> assistantScenes, AssistantModelAddDto dto) {
        AssistantProjectModel afterModel = new AssistantProjectModel();
        afterModel.setObjectId(null);
        afterModel.setModelTypes(dto.getModelTypes());
        afterModel.setModelName(dto.getModelName());
        afterModel.setLlmModel(dto.getLlmModel());
        afterModel.setModelCode(IdUtil.fastSimpleUUID());
        afterModel.setProjectCode(beforeModel.getProjectCode());
        afterModel.setModelIntents(getIntents(assistantScenes));
        afterModel.setBaseVersion(beforeModel.incrementBaseVersion());
        // afterModel has no trainVersion yet, so this gives the new base major plus ".1".
        afterModel.setTrainVersion(afterModel.incrementTrainVersion());
        afterModel.setLlmPromptId(beforeModel.getLlmPromptId());
        afterModel.setLlmPrompt(beforeModel.getLlmPrompt());
        afterModel.setLlmPromptMFlag(beforeModel.getLlmPromptMFlag());
        afterModel.setLanguage(beforeModel.getLanguage());
        afterModel.setApplication(dto.getAssistantCode());
        afterModel.setOriginalModelCode(beforeModel.getModelCode());
        afterModel.setIntroduction(application.getDescription());
        afterModel.setDeployModel1(beforeModel.getDeployModel1());
        afterModel.setEstimate(null);
        afterModel.setNgCount(null);
        afterModel.setApplyStatus(0);
        afterModel.setCreateTime(new Date());
        afterModel.torsionStateToAddModel();
        return afterModel;
    }

    /**
     * Creates one entry-type intent per scene, in the list's order, naming it after the scene and
     * using the scene description as its definition; the list must not be null.
     */
    private static List<ModelIntent> getIntents(List<AssistantScene> assistantScenes) {
        List<ModelIntent> modelIntents = assistantScenes.stream().map(assistantScene -> {
            ModelIntent.RelaScene relaScene = new ModelIntent.RelaScene();
            relaScene.setCode(assistantScene.getCode());
            relaScene.setName(assistantScene.getName());

            ModelIntent modelIntent = new ModelIntent();
            modelIntent.setIntent(assistantScene.getName());
            modelIntent.setRelaScene(relaScene);
            modelIntent.setDefinition(assistantScene.getDescription());
            modelIntent.setType("entry");
            return modelIntent;
        }).collect(Collectors.toList());
        return modelIntents;
    }

    /**
     * Builds a retrain of an existing model. The source is found by the dto's model code and
     * copied whole, and only the fields below are changed.
     */
    public static AssistantProjectModel constructAfterModel(AssistantModelTrainDto dto, List<AssistantProjectModel> assistantProjectModels, String newTrainVersion) {
        AssistantProjectModel beforeModel = getBeforeModel(dto.getModelCode(), assistantProjectModels);
        // Hutool's Assert throws the supplied BusinessException when no model in the list has the
        // requested code.
        Assert.notNull(beforeModel, () -> new BusinessException("模型数据不存在"));

        AssistantProjectModel afterModel = BeanUtil.copyProperties(beforeModel, AssistantProjectModel.class);
        afterModel.setObjectId(null);
        afterModel.setBaseVersion(beforeModel.getBaseVersion());
        afterModel.setModelIntents(beforeModel.getModelIntents());
        afterModel.setModelCode(IdUtil.fastSimpleUUID());
        afterModel.setOriginalModelCode(beforeModel.getModelCode());
        // Records which train version this retrain started from.
        afterModel.setOriginalVersion(beforeModel.getTrainVersion());
        afterModel.setDeployModel1(beforeModel.getDeployModel1());
        afterModel.setTrainVersion(newTrainVersion);
        afterModel.setEstimate(null);
        afterModel.setNgCount(null);
        afterModel.setApplyStatus(0);
        afterModel.setCreateTime(new Date());
        // Only versionStatus is reset to draft; status is kept from the copied source.
        afterModel.torsionStateToJoinVersion();
        afterModel.setLlmPromptMFlag(beforeModel.getLlmPromptMFlag());
        // The LLM model changes only when the dto names a non-blank one; otherwise the source's
        // value stays.
        if (StrUtil.isNotBlank(dto.getLlmModel())) {
            afterModel.setLlmModel(dto.getLlmModel());
        }
        return afterModel;
    }

    /**
     * Returns the first model whose code equals the given one, or null if none matches; every
     * model in the list needs a non-null code.
     */
    public static AssistantProjectModel getBeforeModel(String beforeModelCode, List<AssistantProjectModel> assistantProjectModels) {
        AssistantProjectModel beforeModel = assistantProjectModels.stream().filter(model -> model.getModelCode().equals(beforeModelCode)).findFirst().orElse(null);
        return beforeModel;
    }

    /**
     * Sorts the caller's list in place, newest first, so the list must be modifiable and
     * non-empty. Each version has its dots removed and is compared as a number, with null counting
     * as 0. For example, base "2.0" becomes 20 and ranks above "1.0" at 10; ties are broken the
     * same way by trainVersion.
     */
    public static AssistantProjectModel getLatestModel(List<AssistantProjectModel> assistantProjectModels) {
        assistantProjectModels.sort(Comparator.comparing((AssistantProjectModel model) -> {
                    String baseVersion = model.getBaseVersion();
                    if (baseVersion == null) return 0d;
                    return Double.parseDouble(baseVersion.replace(".", ""));
                })
                .thenComparing(model -> {
                    String trainVersion = model.getTrainVersion();
                    if (trainVersion == null) return 0d;
                    return Double.parseDouble(trainVersion.replace(".", ""));
                })
                .reversed());
        return assistantProjectModels.get(0);
    }

    /**
     * Turns each intent into a map holding its name, its definition and fixed
     * create/read/update/delete marks; null intents give an empty list.
     */
    public List<Map> constructIntentDefinition() {
        List<ModelIntent> modelIntents = this.getModelIntents();
        List<Map> intentDefinitions = CollUtil.emptyIfNull(modelIntents).stream().map(modelIntent -> {
            Map intentDefinition = new HashMap();
            intentDefinition.put("intent", modelIntent.getIntent());
            intentDefinition.put("definition", modelIntent.getDefinition());
            intentDefinition.put("create", "O");
            intentDefinition.put("read", "X");
            intentDefinition.put("update", "X");
            intentDefinition.put("delete", "X");
            return intentDefinition;
        }).collect(Collectors.toList());
        return intentDefinitions;
    }

    /**
     * Reads only the major part and ignores the rest, so "3.4" becomes "4.0"; baseVersion must be
     * non-null.
     */
    public String incrementBaseVersion() {
        String[] parts = baseVersion.split("\\.");
        int major = Integer.parseInt(parts[0]);
        major++;
        return major + ".0";
    }

    /**
     * Computes the next train version without storing it. With no trainVersion it returns the base
     * major plus ".1"; otherwise it adds one to the minor part, so "2.3" becomes "2.4".
     */
    public String incrementTrainVersion() {
        if (StrUtil.isBlank(trainVersion)) {
            String[] parts = baseVersion.split("\\.");
            int major = Integer.parseInt(parts[0]);
            return major + ".1";
        } else {
            String[] parts = trainVersion.split("\\.");
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            minor++;
            return major + "." + minor;
        }
    }

    /**
     * Deletion is blocked only for valid models that are evaluating or applied; a model with
     * status 0 passes. status, versionStatus and applyStatus must be non-null for the comparisons
     * to unbox.
     */
    public void checkDelete() {
        if (this.getStatus() == 1) {
            Assert.isFalse(this.getVersionStatus() == 1, () -> new BusinessException("模型评估中，无法删除！"));
            Assert.isFalse(this.getApplyStatus() == 1, () -> new BusinessException("模型被应用，无法删除！"));
        }
    }

    /**
     * Checks run in order: any existing draft, then the model count, then an empty scene list.
     * modelNum is supplied by the caller rather than counted from models; 9 passes and 10 fails.
     */
    public static void checkAddModel(List<AssistantProjectModel> models, List<AssistantScene> assistantScenes, Integer modelNum) {
        boolean result = models.stream().anyMatch(model -> model.getVersionStatus() == 0);
        Assert.isFalse(result, () -> new BusinessException("当前存在草稿，无法创建新模型！"));
        Assert.isFalse(modelNum >= 10, () -> new BusinessException("所有分支下最多创建10个模型"));
        Assert.isFalse(CollUtil.isEmpty(assistantScenes), () -> new BusinessException("抱歉，暂无法进行AI语义设计，需先进行场景设计！"));
    }

    /**
     * Same draft and limit rules as checkAddModel, but an empty model list is rejected first
     * because a retrain needs a source model.
     */
    public static void checkJoinNewModel(List<AssistantProjectModel> models, Integer modelNum) {
        Assert.isFalse(CollUtil.isEmpty(models), () -> new BusinessException("模型数据不存在"));
        boolean existDraft = models.stream().anyMatch(model -> model.getVersionStatus() == 0);
        Assert.isFalse(existDraft, () -> new BusinessException("当前存在草稿，无法评测！"));
        Assert.isFalse(modelNum >= 10, () -> new BusinessException("所有分支下最多创建10个模型！"));
    }

    /**
     * Renames the "None" intent in all three per-intent lists in place and returns this so calls
     * can be chained; a model without an estimate is returned unchanged.
     */
    public AssistantProjectModel escapeEstimateNone(String locale) {
        Estimate estimate = this.getEstimate();
        if (Objects.isNull(estimate)) {
            return this;
        }

        List<Estimate.IntentAccuracyRate> intentAccuracyRate = estimate.getIntentAccuracyRate();
        CollUtil.emptyIfNull(intentAccuracyRate).stream().forEach(rate -> {
            setNoneIntent(rate, locale);
        });

        List<Estimate.IntentAccuracyRate> llmIntentAccuracyRate = estimate.getLlmIntentAccuracyRate();
        CollUtil.emptyIfNull(llmIntentAccuracyRate).stream().forEach(rate -> {
            setNoneIntent(rate, locale);
        });

        List<Estimate.IntentAccuracyRate> nluIntentAccuracyRate = estimate.getNluIntentAccuracyRate();
        CollUtil.emptyIfNull(nluIntentAccuracyRate).stream().forEach(rate -> {
            setNoneIntent(rate, locale);
        });

        return this;
    }

    /**
     * Matches "None" exactly and case-sensitively. "zh_TW" gets the traditional label and any
     * other locale, including null, gets the simplified one.
     */
    public void setNoneIntent(Estimate.IntentAccuracyRate intentAccuracyRate, String locale) {
        if (StrUtil.isBlank(intentAccuracyRate.getIntent())) {
            return;
        }
        if (intentAccuracyRate.getIntent().equals("None")) {
            if ("zh_TW".equals(locale)) {
                intentAccuracyRate.setIntent("無意圖");
            } else {
                intentAccuracyRate.setIntent("无意图");
            }
        }
    }

    public void torsionStateToAddModel() {
        this.setStatus(1);
        this.setVersionStatus(0);
        this.setApplyStatus(0);
    }

    /**
     * Each evaluation transition also forces status to 1, so an invalid model becomes valid again.
     */
    public void torsionStateToEvaluating() {
        this.setStatus(1);
        this.setVersionStatus(1);
    }

    public void torsionStateToEvalSuccess() {
        this.setStatus(1);
        this.setVersionStatus(2);
    }

    public void torsionStateToEvalFail() {
        this.setStatus(1);
        this.setVersionStatus(3);
    }

    public void torsionStateToJoinVersion() {
        this.setVersionStatus(0);
    }

    /**
     * Changes only status, so versionStatus and applyStatus survive; after torsionStateToValid,
     * convergeGatherStatus gives the same code as before.
     */
    public void torsionStateToInvalid() {
        this.setStatus(0);
    }

    public void torsionStateToValid() {
        this.setStatus(1);
    }

    /**
     * 聚合版本状态
     * @return 0草稿 1评估中 2评估成功 3评估失败 4应用中 5-无效
     */
    public static Integer convergeGatherStatus(AssistantProjectModel model) {
        // status, and versionStatus when status is 1, must be non-null, because the comparison and
        // the switch unbox them.
        Integer status = model.getStatus();
        Integer versionStatus = model.getVersionStatus();
        Integer applyStatus = model.getApplyStatus();

        if (status == 1) {
            // 应用状态优先于版本状态
            if (null != applyStatus && applyStatus == 1) {return 4;}
            // versionStatus maps straight to codes 0 through 3; any other value gives null.
            switch (versionStatus) {
                case 0:return 0;
                case 1:return 1;
                case 2:return 2;
                case 3:return 3;
                default:return null;
            }
        } else {
            // Any status other than 1 reports code 5, whatever the other two flags hold.
            return 5;
        }
    }

    /**
     * Evaluation results kept on the model; the factories clear them on derived models, and new
     * models start with an empty instance.
     */
    @Setter
    @Getter
    @NoArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class Estimate {

        private String accuracyRate;
        /**
         * One of the three per-intent lists that escapeEstimateNone rewrites.
         */
        private List<IntentAccuracyRate> intentAccuracyRate;

        private String llmAccuracyRate;
        private List<IntentAccuracyRate> llmIntentAccuracyRate;

        private String nluAccuracyRate;

        private String model1AccuracyRate;

        private String model2AccuracyRate;

        private List<IntentAccuracyRate> nluIntentAccuracyRate;

        /**
         * Primitive ints, so they read 0 until they are set.
         */
        private int llmTestCount;

        private int nluTestCount;

        @Setter
        @Getter
        @NoArgsConstructor
        @EqualsAndHashCode
        @ToString
        public static class IntentAccuracyRate {
            private String intent;

            private String accuracyRate;
        }
    }

    @Setter
    @Getter
    @NoArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class ModelIntent {
        /**
         * For intents built from scenes, this is the scene name.
         */
        private String intent;

        private RelaScene relaScene;

        private String definition;

        private String type;

        @Setter
        @Getter
        @NoArgsConstructor
        @EqualsAndHashCode
        @ToString
        public static class RelaScene {

            private String code;
            private String name;
        }
    }

    /**
     * Orders versions newest first by comparing each numeric part, so "1.10" sorts before "1.9".
     * When the shared parts are equal, the longer version comes first, so "1.0.1" sorts before
     * "1.0". Every part must parse as an int.
     */
    public static Comparator<String> versionComparator = (v1, v2) -> {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");

        for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
            int num1 = Integer.parseInt(parts1[i]);
            int num2 = Integer.parseInt(parts2[i]);
            if (num2 != num1) {
                return num2 - num1;
            }
        }
        return parts2.length - parts1.length;
    };

}
