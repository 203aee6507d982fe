/*
 * Holds a single name string and nothing else.
 */
package com.drarenor.athena.domain.pagedesign;

import lombok.Data;

@Data
public class ESPExistBaseInfo {
    private String name;
}
