package com.drarenor.athena.http.kafkaMiddle.dto;

import lombok.Data;

/**
 * The kafka-middle's answer: code 0 on success, msg, and the AI's reply in data.
 */
@Data
public class GptResDto<T> {
    private Integer code;
    private String msg;
    private T data;
}
