package com.drarenor.athena.dto.ai;

import com.drarenor.athena.enums.GPTKeyEnum;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answers of a generation by knowledge key, for the converter of its mode.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GPTConverterDto {
    private String appCode;
    private String sessionId;
    private Map<GPTKeyEnum, String> keyContentMap;
}
