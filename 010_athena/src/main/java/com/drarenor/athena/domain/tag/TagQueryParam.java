/*
 * Queries tags by task code, type and condition, with an openWindow flag and a ParamBean.
 */
package com.drarenor.athena.domain.tag;

import com.drarenor.athena.base.ParamBean;

import lombok.Data;

@Data
public class TagQueryParam {
    private String condition;
    private Boolean openWindow;
    private ParamBean paramBean;
    private String taskCode;
    private String type;
}
