/*
 * Knowledge base setting: its type and whether it is the default.
 */
package com.drarenor.athena.asa.domain.scene;

import lombok.Data;

@Data
public class KnowledgeBase {
    private Boolean defaultKBS;
    private String type;
}
