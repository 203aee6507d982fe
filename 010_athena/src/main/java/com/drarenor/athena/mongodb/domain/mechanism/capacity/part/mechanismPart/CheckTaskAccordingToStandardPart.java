/*
 * Data holder extending MechanismPart with one CheckAccordingToStandard value and three separate
 * ActivityWidget slots, not a list.
 */
package com.drarenor.athena.mongodb.domain.mechanism.capacity.part.mechanismPart;

import com.drarenor.athena.mongodb.domain.mechanism.capacity.extra.CheckAccordingToStandard;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.part.activityWidget.ActivityWidget;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class CheckTaskAccordingToStandardPart extends MechanismPart {
    private CheckAccordingToStandard checkAccordingToStandard;
    private ActivityWidget activityWidget0;
    private ActivityWidget activityWidget1;
    private ActivityWidget activityWidget2;
}
