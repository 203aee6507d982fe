/*
 * Maps batch intent-inference results from a large model into per-question assessment records for
 * the MongoDB collection asa_model_assess_detail. modelInference walks a JSON array, taking the
 * application, project and model codes from the task, the foundation model name from the project
 * model, and every other value from each result element, including the NLU and LLM top intents
 * under work_flow. The returned list is not saved here.
 */
package com.drarenor.athena.asa.domain.model;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.mongodb.domain.BaseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "asa_model_assess_detail")
public class AssistantModelAssessDetail extends BaseObject {

    /**
     * Left null by modelInference, so Spring Data MongoDB generates the id when the record is
     * saved.
     */
    @Id
    private String objectId;
    /** 评估编号**/
    private String assessCode;
    /** 项目编号**/
    private String projectCode;
    /** 模型编号**/
    private String modelCode;
    /** 意图**/
    private String intent;
    /** 问句**/
    private String text;
    /** 基座模型 **/
    private String llmFoundationModel;
    /** 模型预测的最高意图**/
    private String topIntent;
    /** 意图判断准确率  e.g. {"意图名1":0.90,"意图名2":0.60}**/
    private JSONObject scores;
    /** 模型类型**/
    private String modelType;
    /** 部署模式**/
    private String deployMode;
    /** 意图判断准确率阀值**/
    private String threshold;
    /** 是否成功**/
    private Boolean isMatched;
    /** 评估时间**/
    private Date time;
    /** 模型1返回 最高意图**/
    private String model1TopIntent;
    /** 模型2返回 最高意图**/
    private String model2TopIntent;
    /** LLM返回 最高意图**/
    private String llmTopIntent;

    /**
     * 转换大模型返回的批量推理结果为模型推理详情结果
     */
    public static List<AssistantModelAssessDetail> modelInference(AssistantProjectModel model, AssistantAiInferenceTask task, JSONArray resultJsonArray) {
        List<AssistantModelAssessDetail> assistantModelAssessDetails = new ArrayList<>();
        // An empty array yields an empty list, and the output order follows the array index.
        for (int i=0;i<resultJsonArray.size();i++) {
            JSONObject resultData = resultJsonArray.getJSONObject(i);
            AssistantModelAssessDetail assessDetail = new AssistantModelAssessDetail();
            // Each element gets a fresh snowflake id, so records from one batch do not share an
            // assess code.
            assessDetail.setAssessCode(IdUtil.getSnowflakeNextIdStr());
            assessDetail.setApplication(task.getApplication());
            assessDetail.setProjectCode(task.getProjectCode());
            assessDetail.setModelCode(task.getModelCode());
            assessDetail.setIntent(resultData.getString("intent"));
            assessDetail.setText(resultData.getString("text"));
            assessDetail.setLlmFoundationModel(model.getLlmModel());
            // Each element must carry a candidate_intent object; without one the getString call
            // throws a NullPointerException and the whole batch conversion fails.
            JSONObject candidateIntent = resultData.getJSONObject("candidate_intent");
            assessDetail.setTopIntent(candidateIntent.getString("top_intent"));
            assessDetail.setScores(resultData.getJSONObject("scores"));
            assessDetail.setModelType(resultData.getString("model_type"));
            assessDetail.setDeployMode(resultData.getString("deploy_model"));
            // 默认阈值
            assessDetail.setThreshold("0.8");
            // Stays null when is_matched is absent, since the field is a Boolean.
            assessDetail.setIsMatched(resultData.getBoolean("is_matched"));
            // Stamped with the moment of conversion.
            assessDetail.setTime(new Date());
            JSONObject workFlow = resultData.getJSONObject("work_flow");
            // work_flow must hold both NLU and LLM objects; if either is missing, conversion fails
            // the same way as for candidate_intent.
            assessDetail.setModel1TopIntent(workFlow.getJSONObject("NLU").getString("model_1"));
            assessDetail.setModel2TopIntent(workFlow.getJSONObject("NLU").getString("model_2"));
            assessDetail.setLlmTopIntent(workFlow.getJSONObject("LLM").getString("LLM"));
            assistantModelAssessDetails.add(assessDetail);
        }
        return assistantModelAssessDetails;
    }
}
