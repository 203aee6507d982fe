/*
 * MechanismPart subclass holding a CheckCompleteParam and two ActivityWidget slots.
 */
package com.drarenor.athena.mongodb.domain.mechanism.capacity.part.mechanismPart;

import com.drarenor.athena.mongodb.domain.mechanism.capacity.extra.CheckCompleteParam;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.part.activityWidget.ActivityWidget;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class CheckTaskOnTimeOverPart extends MechanismPart {
    /**
     * Accessors are getCheckComplete and setCheckComplete, following the field name rather than
     * the type.
     */
    private CheckCompleteParam checkComplete;
    private ActivityWidget activityWidget0;
    private ActivityWidget activityWidget1;
}
