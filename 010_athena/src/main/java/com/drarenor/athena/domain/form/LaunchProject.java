package com.drarenor.athena.domain.form;

import lombok.Data;

@Data
public class LaunchProject {
    private Boolean needStatusAction;
    private String stateTransferAction;
}
