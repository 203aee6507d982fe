package com.drarenor.athena.listener.paradigmComponent;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A component (task, project, report, data entry...) of an application was created, updated or deleted.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComponentEvent {
    private String application;
    private String code;
    private String name;
    private String type;
    private String operationType;
}
