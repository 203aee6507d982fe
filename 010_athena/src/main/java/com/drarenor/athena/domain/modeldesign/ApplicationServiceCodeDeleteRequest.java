/*
 * Request body for deleting stored bindings; when validated, objectIds must be a non-null,
 * non-empty list.
 */
package com.drarenor.athena.domain.modeldesign;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/**
 * The stored bindings (objectIds) to delete.
 */
@Data
public class ApplicationServiceCodeDeleteRequest {
    @NotEmpty(message = "objectIds 不能为空")
    private List<String> objectIds;
}
