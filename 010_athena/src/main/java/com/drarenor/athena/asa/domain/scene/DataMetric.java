/*
 * A data metric of an application: code, name, texts per language key, and the application's code
 * and name.
 */
package com.drarenor.athena.asa.domain.scene;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class DataMetric {
    private String application;
    private String applicationName;
    private String code;
    private Map<String,MultiLanguageDTO> lang;
    private String name;
}
