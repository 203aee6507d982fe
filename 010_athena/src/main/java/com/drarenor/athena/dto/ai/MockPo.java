package com.drarenor.athena.dto.ai;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A request for mock rows: how many, for which models.
 */
@Data
public class MockPo {
    private int num;
    private List<Map<String, Object>> models;
}
