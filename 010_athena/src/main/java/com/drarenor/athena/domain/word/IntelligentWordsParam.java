/*
 * Request parameters naming a task and page by code, plus the metadata of their data fields;
 * setters chain.
 */
package com.drarenor.athena.domain.word;

import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class IntelligentWordsParam {

    /**
     * 任务编号
     */
    private String taskCode;

    /**
     * 页面编号
     */
    private String pageCode;

    /**
     * 字段元数据列表
     */
    private List<ApiDataFieldMetadataDTO> fields;
}
