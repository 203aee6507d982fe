package com.drarenor.athena.dto.ai;

import lombok.Data;

/**
 * The answer to an OCR form prompt command (read or update).
 */
@Data
public class GPTModelFieldResponse {
    private GPTModelTableDto dataList;
}
