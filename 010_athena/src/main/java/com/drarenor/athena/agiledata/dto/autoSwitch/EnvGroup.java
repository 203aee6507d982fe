/*
 * One group of AgilePipeLine, wrapping a single EnvNode tree root.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import lombok.Data;

@Data
public class EnvGroup {
    private EnvNode node;
}
