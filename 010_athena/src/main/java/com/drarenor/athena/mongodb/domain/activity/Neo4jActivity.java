package com.drarenor.athena.mongodb.domain.activity;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.domain.pageview.ParamMapping;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * An activity (page, report, job) as the knowledge graph keeps it: code and names, where it belongs (tenant,
 * application name space, branch) and how it is built (pattern, category, action, page model).
 */
@Data
@Document(collection = "neo4jActivity")
public class Neo4jActivity {
    @Field("id")
    private String id;
    private String code;
    private String resCode;
    private String name;
    private Map<String, Map<String, String>> lang;
    private String tenantId;
    private String nameSpace;
    private String branch;
    private String pattern;
    private String category;
    private String categoryAbi;
    private String type;
    private String sourceType;
    private String adpType;
    private String groupCode;
    private List<String> labels;
    private JSONObject extendFields;
    private String _pageModel;
    private String actionId;
    private List<ParamMapping> actionParams;
    private String createBy;
    private Date createDate;
    private String editBy;
    private Date editDate;
    private String leadFromApp;

    /**
     * Turns a copied data entry activity into the copy named by the request: new id, code, name and tenant.
     */
    public void formatNew(CaseCopyReqDto caseCopyReqDto) {
        this.id = null;
        this.code = caseCopyReqDto.getNewDataEntryCode();
        this.name = caseCopyReqDto.getNewDataEntryName();
        this.tenantId = caseCopyReqDto.getTenantIds();
    }
}
