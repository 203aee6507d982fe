/*
 * Environment info: whether the environment is production, with the service id and name.
 */
package com.drarenor.athena.dto.individualApp;

import lombok.Data;

@Data
public class QueryEnvParamResDto {
    private Boolean prodEnvFlag;
    private String serviceId;
    private String serviceName;
}
