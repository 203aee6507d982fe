/*
 * Carries an application value and a list of code strings.
 */
package com.drarenor.athena.agiledatainquiry.domain.datatable;

import java.util.List;

import lombok.Data;

@Data
public class QueryProcessRequest {
    private String application;
    private List<String> codeList;
}
