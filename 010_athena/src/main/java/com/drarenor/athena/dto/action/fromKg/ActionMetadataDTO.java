package com.drarenor.athena.dto.action.fromKg;

import com.drarenor.athena.dto.action.ActionRequestMetadataDTO;
import com.drarenor.athena.dto.action.ActionResponseMetadataDTO;

import lombok.Data;

/**
 * The metadata of an action: its request parameters and its response data, with every description in all locales.
 */
@Data
public class ActionMetadataDTO {
    private ActionRequestMetadataDTO request;
    private ActionResponseMetadataDTO response;
}
