/*
 * MongoDB record for one utterance tied to a project model, with static helpers around it.
 * constructModelCorpus and generateNg create new records from scene phrases or from unmatched
 * assessment details. Each new record gets a snowflake code, the model's base and train versions
 * and the current date. The construct* methods flatten record lists into maps or JSON objects,
 * reading only intent, utterances and at most label and original text. escapeNoneTopIntent
 * rewrites one record's top intent in place.
 */
package com.drarenor.athena.asa.domain.model;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.asa.constant.CorpusModelType;
import com.drarenor.athena.asa.constant.CorpusType;
import com.drarenor.athena.asa.constant.ModelType;
import com.drarenor.athena.asa.domain.scene.AssistantScene;
import com.drarenor.athena.mongodb.domain.BaseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Equality ignores inherited BaseObject state, such as the application and create date set by the
 * builders below.
 */
@EqualsAndHashCode(callSuper = false)
@Document(collection = "asa_model_corpus")
@Data
public class AssistantModelCorpus extends BaseObject {

    @Id
    private String objectId;

    private String corpusCode;

    private String projectCode;

    private String modelCode;

    /**
     * Holds a CorpusType type value; the builders here set EXAMPLE for scene phrases and NG for
     * unmatched assessment results.
     */
    private Integer corpusType;

    private Integer originalType;

//    场景名
    private String intent;

    private String utterances;

    private String topIntent;

    private String originalText;

    private String generateMode;

    /**
     * The builders here set "correct" for scene phrases and "generate" for unmatched results.
     */
    private String label;

    /**
     * Holds a CorpusModelType name from constructModelCorpus, or the assessment detail's model
     * type from generateNg.
     */
    private String modelType;

    private String baseVersion;

    private String trainVersion;

    private String originalVersion;

    private String ip;

    /**
     * Emits one record per inspiration phrase of each scene; a null scene list or null phrase list
     * adds nothing. For example, two scenes with 3 and 0 phrases give 3 records. projectCode is
     * copied from the scene's application, not from the model.
     */
    public static List<AssistantModelCorpus> constructModelCorpus(AssistantProjectModel assistantProjectModel, List<AssistantScene> assistantScenes){
        List<AssistantModelCorpus> assistantModelCorpusList = new ArrayList<>();
        CollUtil.emptyIfNull(assistantScenes).stream().forEach(assistantScene -> {
            List<String> inspirationPhrases = assistantScene.getInspirationPhrase();
            CollUtil.emptyIfNull(inspirationPhrases).stream().forEach(inspirationPhrase -> {
                AssistantModelCorpus assistantModelCorpus = new AssistantModelCorpus();
                assistantModelCorpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
                assistantModelCorpus.setApplication(assistantScene.getApplication());
                assistantModelCorpus.setProjectCode(assistantScene.getApplication());
                assistantModelCorpus.setModelCode(assistantProjectModel.getModelCode());
                assistantModelCorpus.setCorpusType(CorpusType.EXAMPLE.getType());
                assistantModelCorpus.setIntent(assistantScene.getName());
                assistantModelCorpus.setUtterances(inspirationPhrase);
                assistantModelCorpus.setGenerateMode("auto");
                assistantModelCorpus.setLabel("correct");
                // Model types without NLU give LLM; model types containing NLU give ALL.
                // getModelTypes must not return null.
                if(!assistantProjectModel.getModelTypes().contains(ModelType.NLU.getType()))
                    assistantModelCorpus.setModelType(CorpusModelType.LLM.name());
                else if(assistantProjectModel.getModelTypes().contains(ModelType.NLU.getType()))
                    assistantModelCorpus.setModelType(CorpusModelType.ALL.name());
                assistantModelCorpus.setBaseVersion(assistantProjectModel.getBaseVersion());
                assistantModelCorpus.setTrainVersion(assistantProjectModel.getTrainVersion());
                assistantModelCorpus.setCreateDate(new Date());
                assistantModelCorpusList.add(assistantModelCorpus);
            });
        });
        return assistantModelCorpusList;
    }

    /**
     * Copies only intent and utterances, keyed by the field names; a null list gives an empty
     * list. constructRhProjectNotLabel produces the same output.
     */
    public static List<Map> constructRh(List<AssistantModelCorpus> assistantModelCorpuses){
        return CollUtil.emptyIfNull(assistantModelCorpuses).stream().map(assistantModelCorpus -> {
            Map map = new HashMap<>();
            map.put("intent",assistantModelCorpus.getIntent());
            map.put("utterances",assistantModelCorpus.getUtterances());
            return map;
        }).collect(Collectors.toList());
    }

    public static List<Map> constructRhProjectNotLabel(List<AssistantModelCorpus> assistantModelCorpuses){
        return CollUtil.emptyIfNull(assistantModelCorpuses).stream().map(assistantModelCorpus -> {
            Map map = new HashMap<>();
            map.put("intent",assistantModelCorpus.getIntent());
            map.put("utterances",assistantModelCorpus.getUtterances());
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * Same as constructRh but also carries the label, so "correct" and "generate" records can be
     * told apart.
     */
    public static List<Map> constructRhProject(List<AssistantModelCorpus> assistantModelCorpuses){
        return CollUtil.emptyIfNull(assistantModelCorpuses).stream().map(assistantModelCorpus -> {
            Map map = new HashMap<>();
            map.put("intent",assistantModelCorpus.getIntent());
            map.put("utterances",assistantModelCorpus.getUtterances());
            map.put("label",assistantModelCorpus.getLabel());
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * Adds the original text under the snake-case key "original_text" alongside label, unlike the
     * camel-case field name.
     */
    public static List<Map> constructTrainOptimal(List<AssistantModelCorpus> assistantModelCorpuses){
        return CollUtil.emptyIfNull(assistantModelCorpuses).stream().map(assistantModelCorpus -> {
            Map map = new HashMap<>();
            map.put("intent",assistantModelCorpus.getIntent());
            map.put("utterances",assistantModelCorpus.getUtterances());
            map.put("original_text",assistantModelCorpus.getOriginalText());
            map.put("label",assistantModelCorpus.getLabel());
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * Drops records whose intent or utterances is blank, and emits utterances under the key "text"
     * rather than "utterances".
     */
    public static List<JSONObject> constructTest(List<AssistantModelCorpus> assistantModelCorpuses){
        return CollUtil.emptyIfNull(assistantModelCorpuses).stream()
                .filter(corpus -> StrUtil.isNotBlank(corpus.getIntent()) && StrUtil.isNotBlank(corpus.getUtterances()))
                .map(assistantModelCorpus -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("intent",assistantModelCorpus.getIntent());
            jsonObject.put("text",assistantModelCorpus.getUtterances());
            return jsonObject;
        }).collect(Collectors.toList());
    }

    /**
     * Collects scene names into a set, so duplicate names collapse to one key; a null list throws,
     * since there is no emptyIfNull here.
     */
    public static Set<String> generateSceneKey(List<AssistantScene> assistantScenes){
        return assistantScenes.stream().map(scene -> {
            return scene.getName();
        }).collect(Collectors.toSet());
    }

    /**
     * Yields intents, which constructModelCorpus fills from scene names, so this set shares a key
     * space with generateSceneKey; a null list throws.
     */
    public static Set<String> generateCorpusKey(List<AssistantModelCorpus> corpusList){
        return corpusList.stream().map(corpus -> {
            return corpus.getIntent();
        }).collect(Collectors.toSet());
    }

    /**
     * Keeps only details whose isMatched is false; a null isMatched would fail on unboxing. Unlike
     * constructModelCorpus, projectCode comes from the model and application from the detail.
     */
    public static List<AssistantModelCorpus> generateNg(List<AssistantModelAssessDetail> assessDetails,
                                                        AssistantProjectModel model){
        return CollUtil.emptyIfNull(assessDetails).stream().filter(ng -> {
            return !ng.getIsMatched();
        }).map(ng -> {
            AssistantModelCorpus ngCorpus = new AssistantModelCorpus();
            ngCorpus.setCorpusCode(IdUtil.getSnowflakeNextIdStr());
            ngCorpus.setApplication(ng.getApplication());
            ngCorpus.setProjectCode(model.getProjectCode());
            ngCorpus.setModelCode(model.getModelCode());
            ngCorpus.setIntent(ng.getIntent());
            ngCorpus.setUtterances(ng.getText());
            ngCorpus.setTopIntent(ng.getTopIntent());
            ngCorpus.setCorpusType(CorpusType.NG.getType());
            ngCorpus.setLabel("generate");
            ngCorpus.setGenerateMode("auto");
            ngCorpus.setModelType(ng.getModelType());
            ngCorpus.setBaseVersion(model.getBaseVersion());
            ngCorpus.setTrainVersion(model.getTrainVersion());
            ngCorpus.setCreateDate(new Date());
            return ngCorpus;
        }).collect(Collectors.toList());
    }

    /**
     * Only a top intent exactly equal to "None" is replaced. "zh_TW" gets the traditional form;
     * any other locale, null included, gets the simplified one. A blank top intent is left as is.
     */
    public static void escapeNoneTopIntent(AssistantModelCorpus corpus,String locale){
        if(StrUtil.isNotBlank(corpus.getTopIntent())){
            if(corpus.getTopIntent().equals("None")){
                if("zh_TW".equals(locale))
                    corpus.setTopIntent("無意圖");
                else
                    corpus.setTopIntent("无意图");
            }
        }
    }
}
