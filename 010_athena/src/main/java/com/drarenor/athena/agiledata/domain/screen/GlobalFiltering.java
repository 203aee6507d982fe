/*
 * Global grouping settings; status is a primitive int, so when it is unset it is 0, which means
 * disabled.
 */
package com.drarenor.athena.agiledata.domain.screen;

import java.util.List;

import lombok.Data;

@Data
public class GlobalFiltering {
    /**
     * 全域生效的分群：状态 1 启用； 0 禁用；
     */
    private int status;

    /**
     * 全域生效的分群：内容范围
     */
    private List<ScreenSection> sections;
}
