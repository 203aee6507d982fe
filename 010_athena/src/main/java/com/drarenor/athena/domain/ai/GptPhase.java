package com.drarenor.athena.domain.ai;

import java.util.List;

import lombok.Data;

/**
 * A phase of a project the AI read, with the names of its tasks.
 */
@Data
public class GptPhase {
    private String name;
    private List<String> tasks;
}
