package com.drarenor.athena.ai.assist.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The locales the assistant APIs are called with.
 */
@Getter
@AllArgsConstructor
public enum LocaleEnum {
    ZH_CN("zh_CN"),
    ZH_TW("zh_TW"),
    EN_US("en_US");

    private final String code;
}
