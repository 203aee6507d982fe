package com.drarenor.athena.mongodb.domain.process;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

/**
 * Holds a process graph's nodes as untyped fastjson JSON objects.
 */
@Data
public class ProcessFlowGraph {
    private List<JSONObject> nodes;
}
