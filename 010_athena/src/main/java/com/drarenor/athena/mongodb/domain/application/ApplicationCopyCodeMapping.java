package com.drarenor.athena.mongodb.domain.application;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * During an application copy: the new code given to an object (sourceCode) of a collection of an
 * application.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationCopyCodeMapping {
    private String collectionName;
    private String sourceCode;
    private String code;
    private String application;
}
