/*
 * One application to deploy: its code, its Application record and compileDataCode.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import com.drarenor.athena.mongodb.domain.application.Application;

import lombok.Data;

@Data
public class ApplicationData {
    private String application;
    private Application applicationInfoDto;
    private String compileDataCode;
}
