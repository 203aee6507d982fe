/*
 * Describes a designed button: its type, multilingual title and back-fills.
 */
package com.drarenor.athena.domain.pageview;

import java.util.List;

import lombok.Data;

@Data
public class ButtonDesign {
    private List<BackFill> backFills;
    private Multilingual title;
    private String type;
}
