/*
 * Model query input: application, type and a navigate flag.
 */
package com.drarenor.athena.dto.pageDesign;

import lombok.Data;

@Data
public class QueryModelReqDto {
    private String application;
    private Boolean navigateFlag;
    private String type;
}
