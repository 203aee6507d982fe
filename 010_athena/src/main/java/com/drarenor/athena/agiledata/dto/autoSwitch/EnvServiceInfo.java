/*
 * An environment service with its id, name, region and translations, listing the AutoSwitchEnvInfo
 * environments it contains.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class EnvServiceInfo {
    private List<AutoSwitchEnvInfo> envList;
    private String envServiceId;
    private String envServiceName;
    private Map<String,MultiLanguageDTO> lang;
    private String region;
}
