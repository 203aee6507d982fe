/*
 * Holds workbench components split into a preset list and a custom list.
 */
package com.drarenor.athena.vo.workbench;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class QueryComponentsVO {
    private List<WorkbenchComponentVO> presetList;
    private List<WorkbenchComponentVO> customList;
}
