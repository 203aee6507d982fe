/*
 * Wraps a data description with its data states and feature sets as business data; equality
 * compares all three fields.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataFeatureSet;
import com.drarenor.athena.mongodb.domain.data.DataState;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class DataDescriptionBusinessDataDto extends BusinessDataDto {
    private DataDescription dataDescription;
    private List<DataState> dataStates;
    private List<DataFeatureSet> dataFeatureSets;
}
