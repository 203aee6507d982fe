package com.drarenor.athena.dto.action;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One value in each supported locale.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MultiLanguageDTO<T> {
    private T zh_CN;
    private T zh_TW;
    private T en_US;
}
