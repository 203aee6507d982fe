/*
 * Lombok data holder for an application related to a workbench, with its identifier, display name
 * and localized texts, built by constructor or builder.
 */
package com.drarenor.athena.vo.workbench;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 关联应用
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WorkBenchRelatedAppVO {
    /**
     * 应用名称
     */
    private String application;
    /**
     * 应用名称
     */
    private String name;

    /**
     * Localized entries keyed by string; null unless set.
     */
    private Map<String,MultiLanguageDTO> lang;
}
