/*
 * One principle, named by code, with its detail entries.
 */
package com.drarenor.athena.dto.mechanism;

import java.util.List;

import lombok.Data;

@Data
public class PrincipleDTO {
    private String code;
    private List<PrincipleDetailDTO> details;
}
