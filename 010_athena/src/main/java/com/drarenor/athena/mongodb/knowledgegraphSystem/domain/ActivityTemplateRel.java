/*
 * Holds one MongoDB document in the "activityTemplateRel" collection, which ties an action to its
 * page, screen pattern, business object, tenant, parameters and bound data source, plus audit
 * fields.
 */
package com.drarenor.athena.mongodb.knowledgegraphSystem.domain;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Lombok generates the accessors and a builder, so instances are usually assembled with
 * ActivityTemplateRel.builder().
 */
@Document(collection = "activityTemplateRel")
@Builder
@Data
public class ActivityTemplateRel {

    /*动作Id*/
    private String activityId;

    /*所属页面*/
    private String pageCode;

    /*所属画面格式*/
    private String pattern;

    /*来源*/
    private String application;

    /*业务对象Id*/
    private String targetId;

    /*来源客户端*/
    private String client;

    /*动作代码*/
    private String code;

    /*租户*/
    private String tenantId;
    /*动作的参数*/
    private List<JSONObject> actionParams;
    /*动作绑定的数据源*/
    private String adpDataSourceType;
    private String adpDataSourceId;

    /**
     * Plain field without Spring Data's version annotation, so saves do no optimistic locking on
     * it.
     */
    private String version;

    /*创建时间*/
    private Date createDate;
    /*创建者*/
    private String createBy;
    /*修改时间*/
    private Date editDate;
    /*修改者*/
    private String editBy;
}
