/*
 * Chainable holder for one field's name, feature, integer score and JSON tag list; Lombok setters
 * return the object itself.
 */
package com.drarenor.athena.domain.word;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CustomField {
    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * 特征
     */
    private String feature;

    /**
     * 分值
     */
    private Integer score;

    /**
     * 标签列表
     */
    private List<JSONObject> tagList;
}
