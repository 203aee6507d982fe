/*
 * A group of an application: its code, name and id.
 */
package com.drarenor.athena.mongodb.domain.activity;

import lombok.Data;

@Data
public class ApplicationGroup {
    private String application;
    private String groupCode;
    private String groupName;
    private String id;
}
