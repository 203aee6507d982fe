/*
 * Lists the scenes extended fields can belong to. Each constant carries a camel-case string,
 * returned by getValue, that differs in form from the constant name, e.g. DATAMAPPROJECT gives
 * datamapProject.
 */
package com.drarenor.athena.constant;

/**
 * Scenes extended fields belong to.
 */
public enum SceneCodeEnum {
    APPLICATION("application"),
    DATAMAPPROJECT("datamapProject"),
    DATAMAPTASK("datamapTask"),
    KGSYSACTIVITYCONFIGS("kgSysActivityConfigs"),
    MONITORRULE("monitorRule"),
    MONITORRULEPRODUCTCONFIG("monitorRuleProductConfig"),
    PRINCIPLE("principle"),
    PRINCIPLE_DETAIL("principleDetail"),
    VARIABLEDEFINITION("variableDefinition");

    private final String value;

    SceneCodeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
