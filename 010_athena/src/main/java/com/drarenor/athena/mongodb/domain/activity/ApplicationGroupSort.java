/*
 * Holds, for one application, a list of ApplicationGroupSortFiled entries.
 */
package com.drarenor.athena.mongodb.domain.activity;

import com.drarenor.athena.domain.activity.ApplicationGroupSortFiled;

import java.util.List;

import lombok.Data;

@Data
public class ApplicationGroupSort {
    private String application;
    private List<ApplicationGroupSortFiled> list;
}
