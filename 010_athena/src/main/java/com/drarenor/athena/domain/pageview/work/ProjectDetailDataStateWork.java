/*
 * Gives the runtime project detail state: its code, its filter code, and its settings keyed by
 * string.
 */
package com.drarenor.athena.domain.pageview.work;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ProjectDetailDataStateWork {
    private String code;
    private String dataFilterCode;
    private Map<String,ProjectDetailSettingWork> settings;
}
