/*
 * Gathers the allowed and denied actions of one role. The add methods append a whole action list
 * from a policy and ignore a null list.
 */
package com.drarenor.athena.auth.metadata.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The allowed and denied actions of one role, gathered from its policies.
 */
@Data
@Accessors(chain = true)
public class RolePolicy {
    private String role;
    /**
     * Both lists start empty so the add methods can append straight away; duplicates are kept as
     * added.
     */
    private List<String> allowActions = new ArrayList<>();
    private List<String> denyActions = new ArrayList<>();

    public void addAllowAction(List<String> actions) {
        if (actions != null) {
            allowActions.addAll(actions);
        }
    }

    public void addDenyAction(List<String> actions) {
        if (actions != null) {
            denyActions.addAll(actions);
        }
    }
}
