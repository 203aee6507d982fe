/*
 * Script configuration pairing a script-mode part with a rule string, built through Lombok.
 */
package com.drarenor.athena.domain.kitdesign;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 脚本配置
 */

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class S {

    private SPart part;

    /**
     * Stored as a plain string.
     */
    private String rule;

}
