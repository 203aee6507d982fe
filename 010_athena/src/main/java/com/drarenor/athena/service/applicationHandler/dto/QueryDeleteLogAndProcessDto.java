package com.drarenor.athena.service.applicationHandler.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Names one deletion run: the application and the deletion number that deleteApplication returned.
 */
@Data
public class QueryDeleteLogAndProcessDto {
    @NotBlank
    private String applicationCode;
    @NotBlank
    private String deleteNo;
}
