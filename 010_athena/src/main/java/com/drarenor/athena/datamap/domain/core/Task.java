package com.drarenor.athena.datamap.domain.core;

import com.drarenor.athena.datamap.common.FieldDescription;

import java.util.List;

import lombok.Data;

/**
 * A task of the data map: the states it goes through (the first one's input state holds its main
 * data), its input variables and the page it is done on.
 */
@Data
public class Task {
    private String code;
    private List<StateMap> stateMaps;
    private List<FieldDescription> inputVariables;
    private String pageCode;

    @Data
    public static class StateMap {
        private String input;
    }
}
