/*
 * MechanismPart subclass pairing a target SourceWidget with a list of MechanismVariable entries.
 */
package com.drarenor.athena.mongodb.domain.mechanism.capacity.part.mechanismPart;

import com.drarenor.athena.mongodb.domain.mechanism.capacity.extra.MechanismVariable;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.part.sourceWidget.SourceWidget;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class LimitSourceTaskPart extends MechanismPart {
    private SourceWidget targetSource;
    /**
     * Starts null; the Lombok setter stores the caller's list without copying.
     */
    private List<MechanismVariable> fields;
}
