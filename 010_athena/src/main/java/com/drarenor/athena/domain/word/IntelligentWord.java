/*
 * Holds a feature JSON object for a target and type.
 */
package com.drarenor.athena.domain.word;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class IntelligentWord {
    private JSONObject feature;
    private String target;
    private String type;
}
