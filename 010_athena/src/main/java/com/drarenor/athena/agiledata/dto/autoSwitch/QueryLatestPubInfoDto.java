/*
 * Input of queryLatestPubInfo: one application and the environment codes to check.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import java.util.List;

import lombok.Data;

@Data
public class QueryLatestPubInfoDto {
    private String application;
    private List<String> envCodes;
}
