/*
 * Lombok data holder for a block's basic settings: the linked data flow code and name, a title,
 * per-language text, and both a single dimension and a list of dimensions.
 */
package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class BasicConfig {

    //关联资料流field
    private String dataFlowCode;

    private String dataFlowName;

    //標題
    private String title;

    //当日进度右边维度
    private BaseFieldInfo dimension;

    private Map<String, MultiLanguageDTO> lang;

    /**
     * Primitive boolean, so it reads false when unset, while the other fields stay null.
     */
    private boolean multiFlag;

    private List<BaseFieldInfo> dimensions;

}
