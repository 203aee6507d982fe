/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one condition of a mocked HTTP call: the request value name of type (param, header, cookie, body) compared by operator / cond with datum, nameList or divisor / remainder.
 */
package com.navercorp.pinpoint.bootstrap.microservice.mock;

import java.util.List;

public class SpringCloudArgumentMockItem {

    private String name;
    private String type;
    private String operator;
    private String cond;
    private String datum;
    private List<String> nameList;
    private String divisor;
    private String remainder;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
