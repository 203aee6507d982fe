package com.drarenor.athena.domain.activity;

import java.util.Map;

import lombok.Data;

/**
 * One report of a product: its id (the activity code), its names per locale (zh_CN, zh_TW, en_US) and the mode it
 * is shown in ("mobile" or "pc").
 */
@Data
public class ReportDO {
    private String id;
    private Map<String, String> name;
    private String mode;
}
