/*
 * Sorts asset processing results into effect and draft lists of tasks and data description/state
 * entries, plus a list of asset ids; every list starts empty, so callers can add without null
 * checks.
 */
package com.drarenor.athena.dto.asset;

import com.drarenor.athena.dto.data.DataDescriptionAndStateDto;
import com.drarenor.athena.mongodb.domain.task.Task;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class AssetTaskCategoryDto {
    private List<Task> effectTask = new ArrayList<>();
    private List<Task> draftTask = new ArrayList<>();
    private List<String> deleteAssetId = new ArrayList<>();
    private List<DataDescriptionAndStateDto> effectDataDescriptionAndStateDto = new ArrayList<>();
    private List<DataDescriptionAndStateDto> draftDataDescriptionAndStateDto = new ArrayList<>();
}
