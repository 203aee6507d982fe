/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one condition of a gray Dubbo rule on argument index (with expr, a SpEL suffix such as .id): operator rawvalue / list / mod, cond with datum, nameList, divisor / remainder; rate for percent rules.
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

import java.util.List;

public class ArgumentItem {

    private int index;
    private String operator;
    private List<String> nameList;
    private String expr;
    private String cond;
    private String datum;
    private String divisor;
    private String remainder;
    private int rate;

    public int getIndex() {
        return index;
    }

    public String getOperator() {
        return operator;
    }

    public List<String> getNameList() {
        return nameList;
    }

    public String getExpr() {
        return expr;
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

    public int getRate() {
        return rate;
    }

}
