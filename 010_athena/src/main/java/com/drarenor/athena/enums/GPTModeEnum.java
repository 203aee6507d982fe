package com.drarenor.athena.enums;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a requirement file is parsed into, with the prompts asked in stages (a stage waits for the one before, whose
 * answers its prompts may use).
 */
@Getter
@AllArgsConstructor
public enum GPTModeEnum {
    PARSE_FLOW(List.of()),
    PARSE_DTD(List.of(List.of(GPTKeyEnum.DTD_DATASTATE_PARSE_PRD, GPTKeyEnum.DTD_TASK_PARSE_PRD),
            List.of(GPTKeyEnum.DTD_LINKS_PARSE_PRD), List.of(GPTKeyEnum.DTD_PROJECT_PARSE_PRD))),
    PARSE_DETEECT(List.of(List.of(GPTKeyEnum.DETECT_PARSE_PRD)));

    private final List<List<GPTKeyEnum>> keys;
}
