/*
 * The key and value pair of an intent option, as returned by getIntentSelect.
 */
package com.drarenor.athena.asa.controller.model.dto;

import lombok.Data;

@Data
public class IntentDto {
    private String key;
    private String val;
}
