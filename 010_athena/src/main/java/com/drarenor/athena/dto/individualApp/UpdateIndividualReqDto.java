/*
 * Request to update an individual application from a branch of its standard application. The
 * report and data entry codes are listed.
 */
package com.drarenor.athena.dto.individualApp;

import java.util.List;

import lombok.Data;

@Data
public class UpdateIndividualReqDto {
    private String branch;
    private String code;
    private List<String> dataEntries;
    private List<String> reports;
    private String standardAppCode;
}
