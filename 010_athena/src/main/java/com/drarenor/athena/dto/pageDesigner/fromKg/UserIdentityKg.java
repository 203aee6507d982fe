package com.drarenor.athena.dto.pageDesigner.fromKg;

import lombok.Data;

/**
 * performerValue is typed Object, so readers must check its runtime type before casting.
 */
@Data
public class UserIdentityKg {
    //执行角色
    private String performerType;
    //执行角色值
    private Object performerValue;

    //执行动作
    private ActionKg performerAction;

    //形象agent 基础表单数据分组id
    private String relatedUserField;

    //形象agent 基础表单数据分组类型
    private String relatedUserFieldType;
}
