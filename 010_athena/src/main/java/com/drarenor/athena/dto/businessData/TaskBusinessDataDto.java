/*
 * Holds one task with its page view and process data, plus related action ids, as business data.
 * Equality compares only these four fields, not the inherited ones.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.task.Task;

import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class TaskBusinessDataDto extends BusinessDataDto {
    private Task task;
    private PageViewBusinessDataDto pageViewBusinessDataDto;
    private ProcessDataBusinessDataDto processDataBusinessDataDto;
    /**
     * Any Collection type is accepted here, so duplicates and order depend on the caller.
     */
    private Collection<String> allRelationActionIds;
}
