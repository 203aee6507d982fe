/*
 * Gives a runtime setting of a project detail state: its target, its default, and options that may
 * be subclasses of ProjectOptionWork such as GroupWork.
 */
package com.drarenor.athena.domain.pageview.work;

import com.drarenor.athena.domain.pageview.work.option.ProjectOptionWork;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ProjectDetailSettingWork {
    private String defaultSetting;
    private List<ProjectOptionWork> options;
    private String target;
}
