/*
 * Request carrying an application and a service code as plain strings.
 */
package com.drarenor.athena.domain.modeldesign;

import lombok.Data;

@Data
public class GetModelsByAppsAndServiceCodeRequest {
    private String application;
    private String serviceCode;
}
