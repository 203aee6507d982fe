/*
 * Generic response envelope. The success factories set code 0, message "success" and optional
 * data; the fail factories take a caller's code and message, or copy both from a ResultCode. Paged
 * answers are not built by any factory here; they fill totalCount, pageIndex, pageSize and
 * dataList through the Lombok setters.
 */
package com.drarenor.athena.base;

import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response envelope of every endpoint: code 0 is success, any other code a failure with msg.
 */
@Data
@NoArgsConstructor
public class ResultBean<T> {
    public static final int SUCCESS = 0;
    /**
     * Holds the same value 0 as SUCCESS, in boxed form like the code field.
     */
    public static final Integer SUCCESS_CODE = SUCCESS;

    private Integer code;
    private String msg;
    private T data;
    /** Set by paged answers. */
    private Long totalCount;
    private Integer pageIndex;
    private Integer pageSize;
    /** The rows of a paged answer. */
    private List<T> dataList;

    /**
     * Leaves data null, the same as fail(code, msg).
     */
    public ResultBean(Integer code, String msg) {
        this(code, msg, null);
    }

    public ResultBean(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> ResultBean<T> success() {
        return new ResultBean<>(SUCCESS, "success", null);
    }

    public static <T> ResultBean<T> success(T data) {
        return new ResultBean<>(SUCCESS, "success", data);
    }

    public static <T> ResultBean<T> fail(Integer code, String msg) {
        return new ResultBean<>(code, msg, null);
    }

    public static <T> ResultBean<T> fail(Integer code, String msg, T data) {
        return new ResultBean<>(code, msg, data);
    }

    /**
     * Copies the code and message of the constant, e.g. DATA_NOT_EXIST gives code 10002 and msg
     * "Data does not exist".
     */
    public static <T> ResultBean<T> fail(ResultCode resultCode) {
        return new ResultBean<>(resultCode.code(), resultCode.message(), null);
    }
}
