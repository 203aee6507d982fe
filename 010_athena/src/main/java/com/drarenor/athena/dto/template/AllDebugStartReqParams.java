/*
 * Starts a debug run from an AdTemplate DSL, with its params passed as one string.
 */
package com.drarenor.athena.dto.template;

import com.drarenor.athena.mongodb.domain.template.AdTemplate;

import lombok.Data;

@Data
public class AllDebugStartReqParams {
    private AdTemplate dsl;
    private String params;
}
