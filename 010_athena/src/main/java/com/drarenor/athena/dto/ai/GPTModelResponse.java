package com.drarenor.athena.dto.ai;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A generated table for the front end, with the calls left today.
 */
@Data
public class GPTModelResponse {
    private Integer leftCount;
    private String tableName;
    private String name;
    private String description;
    private Map<String, Map<String, String>> lang;
    private List<GPTModelFieldDto> dataList;
    private String result;
}
