package com.drarenor.athena.domain.ai;

import lombok.Data;

/**
 * An activity of a flow the AI read from a requirement: its type (a FlowNodeEnum type), local code and name.
 */
@Data
public class GptActivity {
    private String type;
    private String code;
    private String name;
}
