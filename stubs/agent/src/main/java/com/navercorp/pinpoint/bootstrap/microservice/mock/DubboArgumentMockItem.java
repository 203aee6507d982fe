/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one condition of a mocked Dubbo call on an argument (name: index or SpEL path; type: argument / attachment), compared by operator / cond with datum, nameList or divisor / remainder.
 */
package com.navercorp.pinpoint.bootstrap.microservice.mock;

import java.util.List;

public class DubboArgumentMockItem {

    private String type;
    private String name;
    private String operator;
    private List<String> nameList;
    private String cond;
    private String datum;
    private String divisor;
    private String remainder;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    public List<String> getNameList() {
        return nameList;
    }

    public String getCond() {
        return cond;
    }

    public String getDatum() {
        return datum;
    }

    public String getDivisor() {
        return divisor;
    }

    public String getRemainder() {
        return remainder;
    }

}
