/*
 * Describes how people are chosen for a process type: a selection policy plus the list of user
 * identities involved.
 */
package com.drarenor.athena.dto.pageDesigner.fromKg;

import java.util.List;

import lombok.Data;

@Data
public class UserDefinitionKg {
    /**
     * 选人策略
     */
    private String choosePolicy;

    /**
     * 涉及类型
     */
    private String processType;

    /**
     * 人员身份
     */
    private List<UserIdentityKg> identities;

}
