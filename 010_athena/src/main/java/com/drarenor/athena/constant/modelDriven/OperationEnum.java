package com.drarenor.athena.constant.modelDriven;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Operations a model's generated APIs offer: code goes into the action id, type is the API type.
 */
public enum OperationEnum {
    CREATE("create", "create"),
    UPDATE("update", "update"),
    DELETE("delete", "delete"),
    GET("get", "detail"),
    GETLIST("getList", "list"),
    VALID("valid", "valid"),
    INVALID("invalid", "invalid"),
    DATA_GET("dataGet", "dataGet");

    private final String code;
    private final String type;

    OperationEnum(String code, String type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    /**
     * The basic operations every model gets.
     */
    public static List<OperationEnum> getOperations() {
        return Arrays.asList(CREATE, UPDATE, DELETE, GET, GETLIST);
    }

    /**
     * The basic operations, with valid/invalid when the model has a validity state.
     */
    public static List<OperationEnum> getOperationEnumList(boolean withValidity) {
        List<OperationEnum> operations = new ArrayList<>(getOperations());
        if (withValidity) {
            operations.add(VALID);
            operations.add(INVALID);
        }
        return operations;
    }

    /**
     * The read operations of a business data model.
     */
    public static List<OperationEnum> getDataOperations() {
        return Arrays.asList(DATA_GET, GETLIST);
    }

    public static boolean isContainValid(OperationEnum operation) {
        return operation == VALID || operation == INVALID;
    }

    /**
     * Whether the operation writes a record (system fields are filled by the platform then).
     */
    public static boolean isContains(OperationEnum operation) {
        return operation == CREATE || operation == UPDATE;
    }
}
