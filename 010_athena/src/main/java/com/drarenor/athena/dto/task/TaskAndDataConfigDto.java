package com.drarenor.athena.dto.task;

import com.drarenor.athena.dto.data.DataDescriptionAndStateDto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class TaskAndDataConfigDto {
    private List<DataDescriptionAndStateDto> dataList;
    private GraphVo dataStateTaskInfo;
    private List<String> deleteAssetList;
    private GraphVo effectDataStateTaskInfo;
    private String effectGraph;
    private Map<String,Object> graph;
    private List<TaskVo> taskList;
}
