package com.drarenor.athena.domain.modeldesign;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * The application whose service codes are listed.
 */
@Data
public class ApplicationServiceCodeQueryRequest {
    @NotBlank(message = "application 不能为空")
    private String application;
}
