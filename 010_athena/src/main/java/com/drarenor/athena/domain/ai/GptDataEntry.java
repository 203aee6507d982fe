package com.drarenor.athena.domain.ai;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.domain.pagedesign.Model;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * A data entry the AI read from a requirement: its tables (one classified parent_table, the others its children) and
 * pages.
 */
@Data
public class GptDataEntry {
    private List<Model> modelList;
    private List<GptPage> page;

    /**
     * The parent table with the other tables as children, the proposed rules, components and operations put on the
     * fields.
     */
    public Model getModel(List<GptRule> rules, List<GptComponent> components, List<GptOperation> operations) {
        Model parent = modelList.stream().filter(model -> "parent_table".equals(model.getClassification())).findAny()
                .orElseThrow(() -> new BusinessException("找不到主表"));
        parent.setChildren(modelList.stream().filter(model -> model != parent).collect(Collectors.toList()));
        return GptPageDesign.setPageAttr(parent, rules, components, operations);
    }
}
