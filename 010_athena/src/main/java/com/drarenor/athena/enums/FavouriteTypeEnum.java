/*
 * Has two constants whose codes are their lowercase names, "public" and "private"; getCode returns
 * that text rather than name().
 */
package com.drarenor.athena.enums;

/**
 * Public or private favourites.
 */
public enum FavouriteTypeEnum {
    PUBLIC("public"),
    PRIVATE("private");

    private final String code;

    FavouriteTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
