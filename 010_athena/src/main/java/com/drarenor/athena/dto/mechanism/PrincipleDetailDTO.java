/*
 * One principle detail, listing its related parameter keys as components.
 */
package com.drarenor.athena.dto.mechanism;

import com.drarenor.athena.common.component.bo.ComponentBO;

import java.util.List;

import lombok.Data;

@Data
public class PrincipleDetailDTO {
    private List<ComponentBO> relatedParamKeys;
}
