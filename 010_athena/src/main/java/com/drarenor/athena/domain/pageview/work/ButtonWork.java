/*
 * Gives the runtime form of a button: id, type, action id, title with translations keyed by
 * locale, back-fill actions, and child buttons of the same type forming a tree.
 */
package com.drarenor.athena.domain.pageview.work;

import com.drarenor.athena.domain.pageview.ButtonAction;
import com.drarenor.athena.domain.pageview.Multilingual;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ButtonWork {
    private String actionId;
    private List<ButtonAction> actions;
    private List<ButtonWork> children;
    private String id;
    private Map<String,Multilingual> language;
    private String title;
    private String type;
}
