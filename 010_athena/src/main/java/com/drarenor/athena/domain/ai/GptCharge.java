package com.drarenor.athena.domain.ai;

import lombok.Data;

/**
 * Who is in charge of a project the AI read: performer type and value.
 */
@Data
public class GptCharge {
    private String charge_type;
    private String charge_value;
}
