/*
 * Recursive node of the environment tree: child nodes, the environments on this node, translations
 * and a service id.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class EnvNode {
    private List<EnvNode> children;
    private List<EnvInfo> envs;
    private Map<String, MultiLanguageDTO> lang;
    private String serviceId;
}
