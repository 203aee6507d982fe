package com.drarenor.athena.base;

import lombok.Getter;

/**
 * A service failure carrying the answer to give: a ResultBean, or a code and message.
 */
@Getter
public class ServiceException extends RuntimeException {
    private final ResultBean<?> resultBean;

    public ServiceException(ResultBean<?> resultBean) {
        super(resultBean.getMsg());
        this.resultBean = resultBean;
    }

    public ServiceException(int code, String message) {
        this(ResultBean.fail(code, message));
    }
}
