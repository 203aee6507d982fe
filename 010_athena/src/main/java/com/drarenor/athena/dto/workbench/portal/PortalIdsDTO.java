/*
 * Batch of portal ids scoped to one application. Both fields must be non-null, but an empty id
 * list passes.
 */
package com.drarenor.athena.dto.workbench.portal;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class PortalIdsDTO {
    @NotNull(message = "ids不能为空")
    private List<String> ids;
    @NotNull(message = "application不能为空")
    private String application;
}
