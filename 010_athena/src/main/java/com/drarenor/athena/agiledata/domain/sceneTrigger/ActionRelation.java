package com.drarenor.athena.agiledata.domain.sceneTrigger;

import java.util.List;

import lombok.Data;

/**
 * @Desc: 功能动作关联关系
 */
@Data
public class ActionRelation {
    private String actionId;//上层父级 actionId
    private Integer sort;//执行顺序
    /**
     * Children nest recursively into a tree, each carrying its own sort.
     */
    private List<ActionRelation> subAction;//子集actionId

}
