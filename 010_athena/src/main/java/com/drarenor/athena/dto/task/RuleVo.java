package com.drarenor.athena.dto.task;

import com.drarenor.athena.dto.activity.ActivityCopyVo;
import com.drarenor.athena.mongodb.domain.rules.Rule;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.beans.BeanUtils;

@Data
@EqualsAndHashCode(callSuper = true)
public class RuleVo extends Rule {

    /**
     * The rule of the copied activity: a new document (no id) on the copy's code and application.
     */
    public Rule createNewRule(ActivityCopyVo activityCopyVo) {
        Rule rule = new Rule();
        BeanUtils.copyProperties(this, rule);
        if (rule.getKey() != null && rule.getDomainId() != null) {
            rule.setKey(rule.getKey().replace(rule.getDomainId(), activityCopyVo.getNewCode()));
        }
        rule.setObjectId(null);
        rule.setDomainId(activityCopyVo.getNewCode());
        rule.setApplication(activityCopyVo.getApplication());
        return rule;
    }
}
