package com.drarenor.athena.dto.favourite;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Content of a DTD template: the canvas graph and the stored objects, each list entry a map of
 * class name (dots written as underscores) to objects of that class; taskAllData holds what came
 * with the tasks, data the rest.
 */
@Data
public class DTDFavouriteDto {
    private JSONObject canvasGraph;
    private List<Map<String, Collection<Object>>> taskAllData = new ArrayList<>();
    private List<Map<String, Collection<Object>>> data = new ArrayList<>();

    /**
     * The task and data state codes of the canvas nodes (cellList[].data.type "task" /
     * "datastate").
     */
    public DTDFavouriteReqDto parseGraphNode() {
        DTDFavouriteReqDto reqDto = new DTDFavouriteReqDto();
        reqDto.setTaskCode(new ArrayList<>());
        reqDto.setDataStatueCode(new ArrayList<>());
        JSONArray cells = canvasGraph == null ? null : canvasGraph.getJSONArray("cellList");
        if (cells == null) {
            return reqDto;
        }
        for (int i = 0; i < cells.size(); i++) {
            JSONObject node = cells.getJSONObject(i).getJSONObject("data");
            if (node == null || node.getString("code") == null) {
                continue;
            }
            if ("task".equals(node.getString("type"))) {
                reqDto.getTaskCode().add(node.getString("code"));
            } else if ("datastate".equals(node.getString("type"))) {
                reqDto.getDataStatueCode().add(node.getString("code"));
            }
        }
        return reqDto;
    }
}
