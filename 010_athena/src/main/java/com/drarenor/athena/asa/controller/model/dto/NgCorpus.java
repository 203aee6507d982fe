/*
 * An NG corpus entry: utterances, their intent and the top intent.
 */
package com.drarenor.athena.asa.controller.model.dto;

import lombok.Data;

@Data
public class NgCorpus {
    private String intent;
    private String topIntent;
    private String utterances;
}
