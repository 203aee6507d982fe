package com.drarenor.athena.ai.enums;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The AI's answer to a request: code 0 on success with the answer text in data, else msg.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RHResult {
    public int code;
    public String data;
    public String msg;
}
