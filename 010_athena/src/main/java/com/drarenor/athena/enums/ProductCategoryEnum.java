/*
 * Holds one product category constant, MIN, whose string code getCategory returns.
 */
package com.drarenor.athena.enums;

/**
 * Product categories.
 */
public enum ProductCategoryEnum {
    MIN("min");

    private final String category;

    ProductCategoryEnum(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
