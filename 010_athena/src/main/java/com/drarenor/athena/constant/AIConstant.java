package com.drarenor.athena.constant;

/**
 * Defaults of the AI generation: daily calls per user when no preset data says otherwise, and the OCR timeout.
 */
public class AIConstant {
    public static final Integer SYSTEM_USER_CALL_NUMBER = 20;
    public static final Integer SYSTEM_USER_CALL_DAP_NUMBER = 20;
    /** Seconds the kafka-middle AI may take for an OCR form. */
    public static final Integer OCR_FORM_TIMEOUT = 120;
}
