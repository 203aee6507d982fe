/*
 * Pair of an environment code and its display name, nothing more.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import lombok.Data;

@Data
public class CreatorEnv {
    private String env;
    private String envName;
}
