/*
 * Carries assignment-mode data on top of BasePart; Lombok supplies getters, setters, constructors
 * and a builder so instances can be assembled field by field.
 */
package com.drarenor.athena.domain.kitdesign;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分派模式
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class APart extends BasePart {

    private String value;// 分派值
    private AssignProcessor processor;// 处理器
    private String template;// 模板
    /**
     * Left null when the builder or no-args constructor does not set it.
     */
    private List<PageViewDESC> pageViewDESC;// 页面

}
