/*
 * Describes a project detail data state: its data filter code and its settings.
 */
package com.drarenor.athena.domain.pageview;

import lombok.Data;

@Data
public class ProjectDetailDataStateDesign {
    private String dataFilterCode;
    private ProjectDetailSettingDesign settings;
}
