/*
 * One extended value of an application at a JSON path, keyed by a primary key and a second key,
 * with create and edit stamps; objectId is the Spring Data @Id.
 */
package com.drarenor.athena.mongodb.domain.extendField;

import java.util.Date;

import lombok.Data;

import org.springframework.data.annotation.Id;

@Data
public class ExtendField {
    private String application;
    private String atdpUniqueId;
    private String code;
    private String configCode;
    private String createBy;
    private Date createDate;
    private String editBy;
    private Date editDate;
    private String jsonPath;
    private String leadFromApp;
    @Id
    private String objectId;
    private String primaryKey;
    private String sceneCode;
    private String secondKey;
    private String value;
}
