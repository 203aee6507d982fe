/*
 * Lombok-built data holder for a target id, url, page code, activity id and nested PageDefineVO,
 * with no logic.
 */
package com.drarenor.athena.domain.dsl.component.dsldetail;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode
@ToString
public class OutletConfig {

    private String targetId;

    private String url;

    private String pageCode;

    private String activityId;

    private PageDefineVO pageDefine;


}
