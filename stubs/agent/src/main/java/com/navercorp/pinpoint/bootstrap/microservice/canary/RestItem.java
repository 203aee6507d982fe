/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one condition of a gray HTTP rule: the request value named name of type (param, header, cookie, body) compared by operator (rawvalue, list, mod, regex) and cond with datum, nameList or divisor / remainder; rate is the percentage of a percent rule.
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

import java.util.List;

public class RestItem {

    private String name;
    private String type;
    private String operator;
    private String cond;
    private String datum;
    private List<String> nameList;
    private String divisor;
    private String remainder;
    private int rate;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getOperator() {
        return operator;
    }

    public String getCond() {
        return cond;
    }

    public String getDatum() {
        return datum;
    }

    public List<String> getNameList() {
        return nameList;
    }

    public String getDivisor() {
        return divisor;
    }

    public String getRemainder() {
        return remainder;
    }

    public int getRate() {
        return rate;
    }

}
