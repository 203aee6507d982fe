/*
 * Plain Lombok data holder that binds one target to a list of templates, each with its own JSON
 * action parameters.
 */
package com.drarenor.athena.domain.pagedesign;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

/**
 * @Description 用户基础的操作绑定的实体类
 **/
@Data
public class OperateTemplateRelate {
    private String pattern;
    private String targetId;
    private String type;
    private String targetName;
    private List<RelateTemplate> templates;
    private String client;
    private String adpDataSourceType;
    private String adpDataSourceId;

    /**
     * Static, so template entries can be built without an outer instance.
     */
    @Data
    public static class RelateTemplate {
        private String templateId;
        //参数对象
        private List<JSONObject> actionParams;
    }
}
