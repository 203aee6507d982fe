package com.drarenor.athena.domain.modeldesign;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/**
 * Several service codes bound to one application at once.
 */
@Data
public class ApplicationServiceCodeBatchAdd {
    @NotBlank(message = "application 不能为空")
    private String application;
    @NotEmpty(message = "serviceCodes 不能为空")
    private List<String> serviceCodes;
}
