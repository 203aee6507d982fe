/*
 * The list of parameter codes that an application-parameter lookup asks for.
 */
package com.drarenor.athena.dto.application;

import java.util.List;

import lombok.Data;

@Data
public class GetApplicationParamByCodesDto {
    private List<String> paramCodes;
}
