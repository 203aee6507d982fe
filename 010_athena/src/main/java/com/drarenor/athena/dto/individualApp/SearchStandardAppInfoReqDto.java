/*
 * Search for standard applications by name and type, with a page number and page size.
 */
package com.drarenor.athena.dto.individualApp;

import lombok.Data;

@Data
public class SearchStandardAppInfoReqDto {
    private String name;
    private Integer pageNumber;
    private Integer pageSize;
    private Integer type;
}
