/*
 * Asks for action metadata by one action id or several ids; setters chain.
 */
package com.drarenor.athena.dto.action;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FindActionMetadataReqDto {
    private String actionId;
    private List<String> actionIds;
}
