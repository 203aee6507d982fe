/*
 * Lists the roles a tag can link a task to, each with a code and a Chinese display name. The
 * mobile variants are separate constants with their own codes.
 */
package com.drarenor.athena.constant;

/**
 * Who a tag relates a task to.
 */
public enum RelatedObjectTypeEnum {
    PERFORMER("performer", "执行人"),
    PERFORMER_MOBILE("performerMobile", "执行人(移动)"),
    CHARGE("charge", "负责人"),
    CHARGE_MOBILE("chargeMobile", "负责人(移动)");

    private final String code;
    private final String name;

    RelatedObjectTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
