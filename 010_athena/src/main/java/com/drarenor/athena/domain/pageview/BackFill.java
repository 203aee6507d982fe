/*
 * Describes one back-fill of a key, by type, from a value script.
 */
package com.drarenor.athena.domain.pageview;

import lombok.Data;

@Data
public class BackFill {
    private String key;
    private String type;
    private String valueScript;
}
