/*
 * One row of a test or train corpus sheet: intent, label and utterances.
 */
package com.drarenor.athena.asa.controller.model.dto;

import lombok.Data;

@Data
public class ExcelTestOrTrainCorpusDto {
    private String intent;
    private String label;
    private String utterances;
}
