/*
 * Request adding business objects, each with its projects, to an application.
 */
package com.drarenor.athena.dto.individualApp;

import java.util.List;

import lombok.Data;

@Data
public class AddBusinessReqDto {
    private String application;
    private List<BusinessProjectsDto> businessList;
}
