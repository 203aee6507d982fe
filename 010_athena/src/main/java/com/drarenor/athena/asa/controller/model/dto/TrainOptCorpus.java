/*
 * A train-opt corpus entry: utterances, original text, intent and label.
 */
package com.drarenor.athena.asa.controller.model.dto;

import lombok.Data;

@Data
public class TrainOptCorpus {
    private String intent;
    private String label;
    private String originalText;
    private String utterances;
}
