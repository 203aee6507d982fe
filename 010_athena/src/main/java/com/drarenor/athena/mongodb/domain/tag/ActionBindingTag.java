/*
 * Binds tags to an action's request and response fields for an application and tenant; Lombok
 * supplies a builder plus no-arg and all-args constructors, and objectId is the MongoDB _id.
 */
package com.drarenor.athena.mongodb.domain.tag;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ActionBindingTag {
    private String actionId;
    private String application;
    private String leadFromApp;
    @Id
    private String objectId;
    private List<Field> request;
    private List<Field> response;
    private String tenantId;
}
