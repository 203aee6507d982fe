package com.drarenor.athena.domain.ai.skill;

import lombok.Data;

/**
 * The definition of an assistant skill.
 */
@Data
public class SkillDefine {
}
