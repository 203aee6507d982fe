/*
 * Names a data struct, a model id and a service code for a structure lookup.
 */
package com.drarenor.athena.domain.event;

import lombok.Data;

@Data
public class GetDataStructRequest {
    private String dataStruct;
    private String modelId;
    private String serviceCode;
}
