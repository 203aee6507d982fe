/*
 * Lombok-generated holder pairing an app's code and name with lists of strings keyed by string.
 */
package com.drarenor.athena.dto.brushApp;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class BrushAppDataParamDto {

    private String appCode;

    private String appName;

    private Map<String, List<String>> brushData;

}
