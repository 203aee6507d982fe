/*
 * Carries one parent-level API request parameter as a Lombok data bean, holding its flags,
 * Multilingual texts and the child models nested under it.
 */
package com.drarenor.athena.domain.pagedesign;

import com.alibaba.fastjson.annotation.JSONField;
import com.drarenor.athena.domain.pageview.Multilingual;

import java.util.List;

import lombok.Data;

@Data
public class ApiMgmtRequestParentModel {
    private String columnType;

    private int id;

    private String dataName;

    private String dataType;

    private String type;

    private String editHistory;
    
    private String dataDescription;

    private String dataNameRemark;

    private Multilingual dataDescriptionMultilingual;

    private Multilingual dataNameRemarkMultilingual;

    private Multilingual listEnumMultilingual;

    private String isDatakey;

    private String canSort;

    /**
     * Starts as "Y", so filtering stays enabled unless the incoming data sets another value.
     */
    private String canFilter = "Y";

    private String isRequired;

    private String isArray;

    private String isBusinessKey;
    
    private String value;

    private String listEnum;

    /**
     * fastjson maps this field to the JSON key "_uid" rather than "uid".
     */
    @JSONField(name = "_uid")
    private String uid;

    private int parentId;

    private List<ApiMgmtRequestChildrenModel> childrens;


}
