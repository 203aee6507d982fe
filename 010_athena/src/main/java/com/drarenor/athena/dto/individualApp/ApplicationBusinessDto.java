/*
 * Names an application and the business codes to act on within it.
 */
package com.drarenor.athena.dto.individualApp;

import java.util.List;

import lombok.Data;

@Data
public class ApplicationBusinessDto {
    private String application;
    private List<String> businessCodes;
}
