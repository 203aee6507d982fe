package com.drarenor.athena.dto.dictionary;

import java.util.Collection;

import lombok.Data;

@Data
public class ConditionPageableQueryDto {
    private Integer pageIndex = 1;
    private Integer pageSize = 10;
    private String condition;
    /**
     * name, key, enumKey or id: which field condition is matched against in the data centre.
     */
    private String searchFieldName;
    private String sourcePage;
    private String auditStatus;
    private String standard;
    private Collection<Integer> systemIdList;
}
