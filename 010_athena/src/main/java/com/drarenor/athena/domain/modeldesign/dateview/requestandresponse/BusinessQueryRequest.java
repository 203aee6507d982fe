/*
 * Names by code the business object a query asks for.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import lombok.Data;

@Data
public class BusinessQueryRequest {
    private String businessCode;
}
