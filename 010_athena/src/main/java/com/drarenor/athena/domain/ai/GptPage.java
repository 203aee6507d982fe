package com.drarenor.athena.domain.ai;

import java.util.List;

import lombok.Data;

/**
 * A page the AI described (e.g. browse) with its buttons.
 */
@Data
public class GptPage {
    private String pageName;
    private List<GptButton> buttons;
}
