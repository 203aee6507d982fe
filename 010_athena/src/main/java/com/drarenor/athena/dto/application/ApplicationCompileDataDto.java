/*
 * Holds compile results for one application; chained Lombok setters return the instance, so fields
 * can be filled in one expression.
 */
package com.drarenor.athena.dto.application;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ApplicationCompileDataDto {
    private String application;
    private Boolean hasCompileData;
    private List<JSONObject> compiledDataList;
}
