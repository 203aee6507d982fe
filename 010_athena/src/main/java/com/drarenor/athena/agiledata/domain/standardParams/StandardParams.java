/*
 * Plain data holder for a standard parameter of an application: column name, data type, display
 * name with translations keyed in lang, and audit fields.
 */
package com.drarenor.athena.agiledata.domain.standardParams;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Date;
import java.util.Map;

import lombok.Data;

@Data
public class StandardParams {
    private String application;
    private String createBy;
    private Date createDate;
    private String data_name;
    private String data_type;
    private String editBy;
    private Date editDate;
    private Map<String,MultiLanguageDTO> lang;
    private String name;
}
