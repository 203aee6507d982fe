package com.drarenor.athena.domain.ai;

import java.util.List;

import lombok.Data;

/**
 * A project the AI read from a requirement: name, the API its source comes from, who is in charge and its phases.
 */
@Data
public class GptProject {
    private String name;
    private String source_api;
    private List<GptCharge> charge;
    private List<GptPhase> phases;
}
