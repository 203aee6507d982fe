package com.drarenor.athena.mongodb.domain.component;

import java.util.Date;

import lombok.Data;

@Data
public class ComponentStructuredList {
    private String createBy;
    private Date createDate;
    private String editBy;
    private Date editDate;
}
