package com.drarenor.athena.dto.ai;

import lombok.Data;

/**
 * An OCR form request: the image, the prompt command (ask, read, update) and the form definition for update.
 */
@Data
public class OCRFormRequest {
    private String fileURL;
    private String cmd;
    private String formDef;
}
