/*
 * Bundles a data description with its feature sets, decisions and data states. The states come in
 * two lists: one of DataStateVo values and one of DataState entities.
 */
package com.drarenor.athena.dto.data;

import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataFeatureSet;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.data.DataStateVo;
import com.drarenor.athena.mongodb.domain.data.Decision;

import java.util.List;

import lombok.Data;

@Data
public class DataDescriptionAndStateDto {
    private DataDescription dataDescription;
    private List<DataFeatureSet> dataFeatures;
    /**
     * Set separately from dataStates, so the two lists need not agree.
     */
    private List<DataStateVo> dataStateList;
    private List<DataState> dataStates;
    private List<Decision> decision;
}
