/*
 * Describes a mechanism of an application: its paradigm, principles and components, grouped by key
 * into lists of strings.
 */
package com.drarenor.athena.dto.mechanism;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class MechanismDTO {
    private String application;
    private String code;
    private Map<String,List<String>> components;
    private String paradigm;
    private List<PrincipleDTO> principles;
}
