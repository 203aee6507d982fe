package com.drarenor.athena.dto.ai;

import lombok.Data;

/**
 * The AI's answer to a template without a table result (e.g. the SQL check).
 */
@Data
public class ExecuteGptDto {
    private String type;
    private String result;
}
