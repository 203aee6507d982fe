package com.drarenor.athena.dto.application;

import lombok.Data;

@Data
public class GetApplicationParamByCodesDto {
    private String paramCodes;
}
