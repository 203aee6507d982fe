/*
 * Carries the result of cloning a task: the task and its data states both before and after the
 * copy, plus a map that links each data state's old code to its new code. Lombok generates the
 * accessors, and both lists start empty rather than null.
 */
package com.drarenor.athena.dto.asset;

import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.task.Task;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 数据克隆返回结果集
 */
@Data
public class AssetCopyCodeMapResDto {
    @Schema(description = "新的task信息")
    private Task newTask;
    @Schema(description = "旧的task信息")
    private Task oldTask;
    @Schema(description = "新的dataState信息")
    private List<DataState> newDataState = new ArrayList<>();
    @Schema(description = "旧的dataState信息")
    private List<DataState> oldDataState = new ArrayList<>();
    @Schema(description = "dataState新旧code map")
    private Map<String,String> dataStateCodeMap;
}
