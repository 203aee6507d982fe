package com.drarenor.athena.http.email.dto;

import lombok.Data;

/**
 * Answer of the message centre: {"status":200,"response":...}.
 */
@Data
public class ResultDto {
    private Integer status;
    private String statusDescription;
    private Object response;
}
