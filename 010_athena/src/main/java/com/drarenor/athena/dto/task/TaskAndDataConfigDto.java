/*
 * Combines data descriptions with their states, a task list, a current and an effect GraphVo,
 * untyped graph objects, and the asset codes to delete.
 */
package com.drarenor.athena.dto.task;

import com.drarenor.athena.dto.data.DataDescriptionAndStateDto;

import java.util.List;

import lombok.Data;

@Data
public class TaskAndDataConfigDto {
    private List<DataDescriptionAndStateDto> dataList;
    private GraphVo dataStateTaskInfo;
    private List<String> deleteAssetList;
    private GraphVo effectDataStateTaskInfo;
    private Object effectGraph;
    private Object graph;
    private List<TaskVo> taskList;
}
