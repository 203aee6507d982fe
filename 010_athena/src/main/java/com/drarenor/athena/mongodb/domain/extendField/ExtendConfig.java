/*
 * Plain holder of an extend config's code in an application.
 */
package com.drarenor.athena.mongodb.domain.extendField;

import lombok.Data;

@Data
public class ExtendConfig {
    private String application;
    private String code;
    private String objectId;
}
