/*
 * Pairs one resource id with relation ids; Lombok generates both empty and all-field constructors.
 */
package com.drarenor.athena.dto.pageDesigner.fromKg.req;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TagQueryReq {
    private String resourceId;
    private List<String> relationIds;
}
