package com.drarenor.athena.neo4j.domain.action;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An action node of the knowledge graph. A node carries "Action" or the label of its kind of action, the same labels
 * the action metadata is stored under; a relation to such a node names the action by its action id.
 */
public class Action {
    public static final List<String> actionLabels = Collections.unmodifiableList(Arrays.asList("Action", "EspAction",
            "StartServiceComposerAction", "StartDataEventAction", "DataPullingAction", "GetMechanismVariableAction"));
}
