/*
 * Represents an action of a button, holding only its back-fills.
 */
package com.drarenor.athena.domain.pageview;

import java.util.List;

import lombok.Data;

@Data
public class ButtonAction {
    private List<BackFill> backFills;
}
