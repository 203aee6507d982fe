/*
 * One page design as found by a search: its code, name and translations.
 */
package com.drarenor.athena.dto.pageDesign;

import java.util.Map;

import lombok.Data;

@Data
public class SearchPageDesignCodeResDto {
    private String code;
    private Map<String,Map<String,String>> lang;
    private String name;
}
