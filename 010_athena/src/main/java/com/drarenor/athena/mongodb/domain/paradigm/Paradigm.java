/*
 * Identifies a paradigm by its application, code and object id.
 */
package com.drarenor.athena.mongodb.domain.paradigm;

import lombok.Data;

@Data
public class Paradigm {
    private String application;
    private String code;
    private String objectId;
}
