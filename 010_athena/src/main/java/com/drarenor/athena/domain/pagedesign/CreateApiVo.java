/*
 * Holds page and detail DSL action ids and a create-API flag.
 */
package com.drarenor.athena.domain.pagedesign;

import lombok.Data;

@Data
public class CreateApiVo {
    private String detailDslActionId;
    private Boolean needCreateApiFlag;
    private String pageDslActionId;
}
