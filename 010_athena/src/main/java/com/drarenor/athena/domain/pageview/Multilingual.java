package com.drarenor.athena.domain.pageview;

import lombok.Data;

/**
 * A text in each supported locale.
 */
@Data
public class Multilingual {
    private String zh_CN;
    private String zh_TW;
    private String en_US;
}
