package com.drarenor.athena.domain.activity;

import java.util.List;

import lombok.Data;

/**
 * The full set of reports of a product that replaces the ones stored for it.
 */
@Data
public class ReportReplaceDO {
    private String productCode;
    private List<ReportDO> reports;
}
