package com.drarenor.athena.dto.translate;

import lombok.Data;

/**
 * The conversions of a text: zh2Hant (traditional Chinese), zh2Hans (simplified).
 */
@Data
public class TranslateResDto {
    private String zh2Hant;
    private String zh2Hans;
}
