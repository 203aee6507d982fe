/*
 * Query for data states of one application, filtered by a list of codes.
 */
package com.drarenor.athena.dto.data;

import java.util.List;

import lombok.Data;

@Data
public class QueryDataStateDto {
    private String application;
    private List<String> codeList;
}
