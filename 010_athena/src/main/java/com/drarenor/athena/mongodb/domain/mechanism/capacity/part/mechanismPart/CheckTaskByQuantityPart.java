/*
 * Data holder extending MechanismPart that pairs a CheckByQuantity value with three separately
 * named ActivityWidget slots; Lombok's @Data supplies getters, setters and toString.
 */
package com.drarenor.athena.mongodb.domain.mechanism.capacity.part.mechanismPart;

import com.drarenor.athena.mongodb.domain.mechanism.capacity.extra.CheckByQuantity;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.part.activityWidget.ActivityWidget;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class CheckTaskByQuantityPart extends MechanismPart {
    private CheckByQuantity checkByQuantity;
    private ActivityWidget activityWidget0;
    private ActivityWidget activityWidget1;
    private ActivityWidget activityWidget2;
}
