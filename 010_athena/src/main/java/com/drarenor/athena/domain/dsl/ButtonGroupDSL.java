package com.drarenor.athena.domain.dsl;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ButtonGroupDSL {
    private List<Map<String,Object>> group;
}
