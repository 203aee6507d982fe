/*
 * Extends TaskOperationWork, so this open-window operation fits the operations lists of task
 * details; openWindowDefine holds the window itself.
 */
package com.drarenor.athena.domain.pageview.work.operation;

import com.drarenor.athena.domain.pageview.Multilingual;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OpenWindowWork extends TaskOperationWork {
    private String applyToField;
    private String description;
    private Map<String,Multilingual> language;
    private String model;
    private OpenWindowDefine openWindowDefine;
    private String operate;
    private String target;
    private String title;
}
