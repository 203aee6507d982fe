/*
 * Node of a recursive field tree, where each field lists its own child fields.
 */
package com.drarenor.athena.dto.data;

import java.util.List;

import lombok.Data;

@Data
public class ApiModelDataStructVO {
    private String componentType;
    private String dataType;
    private List<ApiModelDataStructVO> fields;
    private String key;
    private String name;
}
