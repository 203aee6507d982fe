/*
 * Root of the environment tree: groups, each wrapping one EnvNode.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import java.util.List;

import lombok.Data;

@Data
public class AgilePipeLine {
    private List<EnvGroup> groups;
}
