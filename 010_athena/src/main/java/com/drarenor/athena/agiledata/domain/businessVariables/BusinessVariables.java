/*
 * Lombok data holder for a business variable: owner appCode, code, data_name, id, audit fields,
 * and the source string whose values SourceEnum names.
 */
package com.drarenor.athena.agiledata.domain.businessVariables;

import java.util.Date;

import lombok.Data;

@Data
public class BusinessVariables {
    private String appCode;
    private String code;
    private String createBy;
    private Date createDate;
    private String data_name;
    private String editBy;
    private Date editDate;
    private String id;
    private String source;
}
