/*
 * Plain holder of a principle detail's application, code and leadFromApp.
 */
package com.drarenor.athena.mongodb.domain.mechanism;

import lombok.Data;

@Data
public class PrincipleDetail {
    private String application;
    private String code;
    private String leadFromApp;
}
