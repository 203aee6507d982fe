/*
 * MechanismPart subclass grouping a PersonnelCondition and a BusinessCondition; both start null,
 * since nothing here sets or checks them.
 */
package com.drarenor.athena.mongodb.domain.mechanism.capacity.part.mechanismPart;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ConditionsPart extends MechanismPart {
    private PersonnelCondition personnelCondition;
    private BusinessCondition businessCondition;
}
