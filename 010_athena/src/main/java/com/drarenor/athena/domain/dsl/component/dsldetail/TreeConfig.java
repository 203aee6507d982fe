package com.drarenor.athena.domain.dsl.component.dsldetail;

import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.TreeFieldConfig;
import java.util.List;
import java.util.Map;
import lombok.Data;

/**
 * Settings of a tree in a page layout: its data sources, its submit actions and the fields of its nodes.
 */
@Data
public class TreeConfig {
    private boolean editable;
    private Map<String, TmQueryAction> dataSources;
    private List<TmAction> submitActions;
    private List<TreeFieldConfig> fieldConfig;
}
