/*
 * Maps the type string of a new page design to its starting layout. Callers read the layout only
 * through static helpers keyed by that string, and each helper resolves the constant through of
 * and then reads one field.
 */
package com.drarenor.athena.enums;

import java.util.Arrays;

/**
 * Starting layouts of a new page design: the index direction, and whether it needs a data view,
 * an index and a tree.
 */
public enum PageDesignAddTypeEnum {
    BLANK("blank", null, false, false, false),
    BASIC_TABLE("basicTable", "horizontal", true, true, false),
    EDITABLE_TABLE("editableTable", "horizontal", true, true, false),
    TREE_EDITABLE_TABLE("treeEditableTable", "vertical", true, true, true);

    private final String type;
    private final String direction;
    private final boolean needDataView;
    private final boolean needIndex;
    private final boolean needTree;

    PageDesignAddTypeEnum(String type, String direction, boolean needDataView, boolean needIndex, boolean needTree) {
        this.type = type;
        this.direction = direction;
        this.needDataView = needDataView;
        this.needIndex = needIndex;
        this.needTree = needTree;
    }

    public String getType() {
        return type;
    }

    /**
     * Linear match on the type code. A null or unknown type matches nothing and yields null,
     * because equals on the stored non-null code is false for null.
     */
    private static PageDesignAddTypeEnum of(String type) {
        return Arrays.stream(values()).filter(t -> t.type.equals(type)).findFirst().orElse(null);
    }

    /**
     * Returns null both for an unknown type and for blank, whose direction is null. For example,
     * treeEditableTable gives vertical.
     */
    public static String getDirectionByType(String type) {
        PageDesignAddTypeEnum t = of(type);
        return t == null ? null : t.direction;
    }

    /**
     * An unknown or null type answers false here and in the two helpers below, so it behaves like
     * blank.
     */
    public static boolean needDataViewByType(String type) {
        PageDesignAddTypeEnum t = of(type);
        return t != null && t.needDataView;
    }

    public static boolean needIndexByType(String type) {
        PageDesignAddTypeEnum t = of(type);
        return t != null && t.needIndex;
    }

    public static boolean needTreeByType(String type) {
        PageDesignAddTypeEnum t = of(type);
        return t != null && t.needTree;
    }
}
