/*
 * Maps a form field type name to one of five report data types, falling back to string.
 */
package com.drarenor.athena.constant;

/**
 * Data types of TBB report fields, from form field types.
 */
public class TbbDataTypeConstant {

    public static String transDateType(String fieldType) {
        // A null type is treated like any unknown type and gives string.
        if (fieldType == null) {
            return "string";
        }
        // Matching ignores case, so INT or Decimal both give number, while time or float fall to
        // the default string.
        switch (fieldType.toLowerCase()) {
            case "number":
            case "numeric":
            case "int":
            case "decimal":
                return "number";
            case "date":
                return "date";
            case "datetime":
                return "datetime";
            case "boolean":
                return "boolean";
            default:
                return "string";
        }
    }
}
