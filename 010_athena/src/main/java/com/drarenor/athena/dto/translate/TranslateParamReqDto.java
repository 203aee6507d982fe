package com.drarenor.athena.dto.translate;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A text to translate and the conversions wanted (e.g. "zh2Hant").
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TranslateParamReqDto {
    private String content;
    private List<String> convertTypes;
}
