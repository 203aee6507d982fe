/*
 * Holds an assistant project as a MongoDB document in asa_assistant_project, with each of its beta
 * and commercial model maps pairing an environment key with a model code. constructProject starts
 * a project from an add request and its application, filling the codes, language and nicknames.
 * getModelCodeEnvMap turns the two model maps around, so that each model code lists the display
 * names of the environments using it. Beta entries are handled before commercial ones, so their
 * names come first in each list.
 */
package com.drarenor.athena.asa.domain.model;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;

import com.drarenor.athena.asa.controller.model.dto.AssistantModelAddDto;
import com.drarenor.athena.mongodb.domain.BaseObject;
import com.drarenor.athena.mongodb.domain.application.Application;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * @description: 助理专案
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "asa_assistant_project")
public class AssistantProject extends BaseObject {

     /**
      * Maps to the MongoDB _id of the document.
      */
     @Id
     private String objectId;

     /**
      * 专案代号
      */
     private String projectCode;

     /**
      * 服务代号
      */
     private String assistantCode;

     /**
      * 语系
      */
     private String language= "zh_hans";

     /**
      * 昵称
      */
     private List<String> nickname;

     /**
      * 分类
      */
     private String type="entry";

     /**
      * 内测模型码
      */
     private Map<String, String> betaModel;

     /**
      * 正式模型码
      */
     private Map<String, String> commercialModel;

     /**
      * Uses the no-arg constructor, so type keeps its "entry" default, while language is replaced
      * by the request's value.
      */
     public static AssistantProject constructProject(AssistantModelAddDto dto,Application  application) {
          AssistantProject assistantProject = new AssistantProject();

          // The request's assistant code fills application, project code and assistant code alike.
          assistantProject.setApplication(dto.getAssistantCode());
          assistantProject.setProjectCode(dto.getAssistantCode());
          assistantProject.setAssistantCode(dto.getAssistantCode());
          assistantProject.setLanguage(dto.getLanguage());
          assistantProject.setNickname(ListUtil.toList("娜娜","AI助理",application.getName()));
          return assistantProject;
     }

     public Map<String, List<String>> getModelCodeEnvMap(List<Map<String, Object>> dataMap) {
          // Duplicate "env" values make toMap throw IllegalStateException; a missing envName gives
          // "".
          Map<String, String> envEnvNameMap = dataMap.stream().collect(Collectors.toMap(map->map.get("env").toString(), map->map.getOrDefault("envName","").toString()));
          Map<String, List<String>> modelCodeEnvMap = new HashMap<>();
          handleModel(getBetaModel(),modelCodeEnvMap,envEnvNameMap);
          handleModel(getCommercialModel(),modelCodeEnvMap,envEnvNameMap);
          return modelCodeEnvMap;
     }

     /**
      * With env names dev to "Dev" and prod to "Prod", beta {dev: m1} then commercial {prod: m1}
      * gives {m1: ["Dev", "Prod"]}; a key not in result adds "".
      */
     private void handleModel(Map<String, String> model, Map<String, List<String>> modelCodeEnvMap, Map<String, String> result){
          if(null == model || model.isEmpty()){
               return;
          }
          for (Map.Entry<String, String> entry: model.entrySet()) {
               String modelCode = entry.getValue();
               String envName = result.getOrDefault(entry.getKey(), "").toString();
               List<String> envNames = modelCodeEnvMap.get(modelCode);
               if(CollUtil.isEmpty(envNames)){
                    // A new mutable list lets later entries for the same model code append to it.
                    envNames = ListUtil.toList(envName);
               }else{
                    envNames.add(envName);
               }
               modelCodeEnvMap.put(modelCode,envNames);
          }
     }
}
