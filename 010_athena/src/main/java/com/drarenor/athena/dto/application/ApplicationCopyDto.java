/*
 * Pairs a target application string with the application record it relates to.
 */
package com.drarenor.athena.dto.application;

import com.drarenor.athena.mongodb.domain.application.Application;

import lombok.Data;

@Data
public class ApplicationCopyDto {
    private String targetApplication;
    private Application application;
}
