package com.drarenor.athena.mongodb.domain.flow.flow;

import lombok.Data;

@Data
public class FlowLink {
    private String from;
    private String to;
}
