/*
 * Plain holder of a principle's application, code and leadFromApp.
 */
package com.drarenor.athena.mongodb.domain.mechanism;

import lombok.Data;

@Data
public class Principle {
    private String application;
    private String code;
    private String leadFromApp;
}
