/*
 * Filter for scene queries by application, event level, trigger id and disabled flag.
 */
package com.drarenor.athena.service.messagecenter.dto;

import lombok.Data;

@Data
public class AimSceneListDto {
    private String application;
    private Integer eventLevel;
    private String triggerId;
    private Boolean disabled;
}
