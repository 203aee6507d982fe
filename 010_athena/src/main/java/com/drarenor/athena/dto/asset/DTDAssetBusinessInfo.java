/*
 * Bundles one task with its data states and an asset copy code map result; only the state list
 * starts non-null.
 */
package com.drarenor.athena.dto.asset;

import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.task.Task;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DTDAssetBusinessInfo {
    private Task task;

    private List<DataState> dataStateList = new ArrayList<>();

    private AssetCopyCodeMapResDto assetCopyCodeMapResDto;
}
