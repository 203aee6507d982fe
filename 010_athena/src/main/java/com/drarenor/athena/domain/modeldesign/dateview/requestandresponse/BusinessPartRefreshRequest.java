/*
 * Names a business object by code and the type of part to refresh.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import lombok.Data;

@Data
public class BusinessPartRefreshRequest {
    private String businessCode;
    private String type;
}
