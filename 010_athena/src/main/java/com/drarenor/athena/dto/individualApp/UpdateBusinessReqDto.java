/*
 * Updates the projects of one business in an application; projects is a single string.
 */
package com.drarenor.athena.dto.individualApp;

import lombok.Data;

@Data
public class UpdateBusinessReqDto {
    private String application;
    private String businessCode;
    private String projects;
}
