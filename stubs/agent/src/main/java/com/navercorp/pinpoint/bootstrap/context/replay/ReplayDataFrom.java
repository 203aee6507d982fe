/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): where a replayed event was found.
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

public enum ReplayDataFrom {
    REPLAY_DATA,
    FUZZY_SEARCH,
    DATASOURCE
}
