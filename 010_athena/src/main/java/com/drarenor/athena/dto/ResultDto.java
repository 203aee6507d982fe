package com.drarenor.athena.dto;

import lombok.Data;

/**
 * The answer of the custom-configuration endpoints: a status code, a message and the data.
 */
@Data
public class ResultDto<T> {
    public static final int SUCCESS_CODE = 200;

    private int code;
    private String message;
    private T data;

    public static <T> ResultDto<T> createSuccess(T data) {
        ResultDto<T> resultDto = new ResultDto<>();
        resultDto.setCode(SUCCESS_CODE);
        resultDto.setMessage("success");
        resultDto.setData(data);
        return resultDto;
    }
}
