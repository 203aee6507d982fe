package com.drarenor.athena.domain.modeldesign;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * One service code of an application to add or update (objectId names the stored binding on update).
 */
@Data
public class ApplicationServiceCodeRequest {
    private String objectId;
    @NotBlank(message = "application 不能为空")
    private String application;
    @NotBlank(message = "serviceCode 不能为空")
    private String serviceCode;
}
