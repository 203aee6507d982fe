/*
 * Names the model and product whose data view fields are queried.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import lombok.Data;

@Data
public class QueryDataViewFieldsRequest {
    private String modelId;
    private String productCode;
}
