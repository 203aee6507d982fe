package com.drarenor.athena.mlops.domain.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * One evaluation metric of a model (e.g. MAE, MAPE) with its value and the translations of its
 * name.
 */
@Data
public class ModelEvaluate {
    private String name;
    private String description;
    private Object value;
    private JSONObject lang;
}
