/*
 * Names an API of a service, with a label type and locale.
 */
package com.drarenor.athena.mongodb.domain.api.request;

import lombok.Data;

@Data
public class RelateCRUDApiRequest {
    private String apiName;
    private String labelType;
    private String locale;
    private String serviceCode;
}
