/*
 * A node in a tree of codes with their group codes; children nest the same type.
 */
package com.drarenor.athena.domain.activity;

import java.util.List;

import lombok.Data;

@Data
public class ApplicationGroupSortFiled {
    private List<ApplicationGroupSortFiled> children;
    private String code;
    private String groupCode;
}
