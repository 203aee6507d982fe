package com.drarenor.athena.domain.dsl;

import java.util.List;

import lombok.Data;

@Data
public class TmActionBase {
    private String actionId;
    private List<ActionParameterMapping> actionParams;
    private int sequence;
    private String serviceName;
    private String title;
    private String type;
}
