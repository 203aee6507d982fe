/*
 * Graph held as untyped fastjson link and node objects, keys unchecked.
 */
package com.drarenor.athena.asa.domain.scene;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

@Data
public class DataFlowGraph {
    private List<JSONObject> links;
    private List<JSONObject> nodes;
}
