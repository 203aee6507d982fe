/*
 * Pairs a code with its list of StateMap entries.
 */
package com.drarenor.athena.dto.task;

import com.drarenor.athena.mongodb.domain.task.StateMap;

import java.util.List;

import lombok.Data;

@Data
public class TaskDataStateReq {
    private String code;
    private List<StateMap> stateMaps;
}
