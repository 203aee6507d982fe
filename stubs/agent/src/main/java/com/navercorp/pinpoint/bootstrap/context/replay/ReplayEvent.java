/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one recorded call as replay reads it.
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

import java.util.List;

public interface ReplayEvent {

    int getId();

    short getDataType();

    String getApi();

    String[] getArgTypes();

    Object[] getArgs();

    List getArgBaseDatas();

    Object getApiResult();

    String getReturnType();

    Object getThrowableObj();
}
