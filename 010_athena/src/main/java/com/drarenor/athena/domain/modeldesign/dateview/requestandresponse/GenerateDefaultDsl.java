/*
 * Holds one data-source entry with its codes, IDs, type and ElementsDsl; Lombok @Data generates
 * getters, setters, equals, hashCode and toString.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import com.drarenor.athena.domain.dsl.ElementsDsl;

import lombok.Data;

@Data
public class GenerateDefaultDsl {

    private String code;

    private String activityId;

    private String pageCode;

    ElementsDsl elements;

    private String actionId;

    private String type;

    private String dataSourceName;

}
