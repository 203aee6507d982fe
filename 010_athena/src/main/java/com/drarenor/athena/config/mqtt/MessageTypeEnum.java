/*
 * Maps each stored notification type code to its display name.
 */
package com.drarenor.athena.config.mqtt;

import java.util.Arrays;

/**
 * Kinds of notification: code is what a notification stores as its type.
 */
public enum MessageTypeEnum {
    NOTICE("notice", "公告"),
    UPGRADE("upgrade", "升级公告"),
    PRODUCT_NEWS("productNews", "产品动态"),
    AUTH_NOTICE("authNotice", "权限通知");

    private final String code;
    private final String name;

    MessageTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the display name for a stored code. For example, upgrade gives 升级公告, while an
     * unknown code such as other comes back unchanged. A null code matches nothing and returns
     * null.
     */
    public static String getNameByCode(String code) {
        return Arrays.stream(values()).filter(t -> t.code.equals(code)).map(MessageTypeEnum::getName).findFirst().orElse(code);
    }
}
