/*
 * MechanismPart subclass bundling a Reminder, a LimitAction, an AutoProcess and a list of
 * SingleStrategyWidget strategies; Lombok generates accessors and equality over these four fields
 * only.
 */
package com.drarenor.athena.mongodb.domain.mechanism.capacity.part.mechanismPart;

import com.drarenor.athena.mechanism.widgets.choose.SingleStrategyWidget;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.extra.AutoProcess;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.extra.LimitAction;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.extra.Reminder;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class LimitTaskActionPart extends MechanismPart {
    private Reminder reminder;
    private LimitAction limitAction;
    private AutoProcess autoProcess;
    /**
     * Null until set; the setter keeps the passed list itself.
     */
    private List<SingleStrategyWidget> strategies;
}
