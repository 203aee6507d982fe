/*
 * Holds a page card of a task, kept as a JSON string with a type.
 */
package com.drarenor.athena.domain.pageview.design.pagecard;

import lombok.Data;

@Data
public class PageCardJSON {
    private String json;
    private String taskCode;
    private String type;
}
