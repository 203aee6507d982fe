/*
 * Plain holder of a structured list of components with its type and create/edit stamps; it carries
 * its own createBy and editBy fields instead of extending MongoBaseDto.
 */
package com.drarenor.athena.mongodb.domain.component;

import com.drarenor.athena.common.component.bo.ComponentStructuredListType;
import com.drarenor.athena.common.component.bo.StructuredComponentBO;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class ComponentStructuredList {
    private String createBy;
    private Date createDate;
    private String editBy;
    private Date editDate;
    private List<StructuredComponentBO> components;
    private ComponentStructuredListType type;
    private String mechanismCode;
    private String application;
    private String appCode;
    private String paradigm;
    private String structureVersion;
}
