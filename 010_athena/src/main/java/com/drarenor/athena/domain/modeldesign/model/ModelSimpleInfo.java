/*
 * Summarizes a model of a service: code and name, plus who created and last edited it, and when.
 */
package com.drarenor.athena.domain.modeldesign.model;

import java.util.Date;

import lombok.Data;

@Data
public class ModelSimpleInfo {
    private String createBy;
    private Date createDate;
    private String editBy;
    private Date editDate;
    private String modelCode;
    private String modelName;
    private String serviceCode;
}
