package com.drarenor.athena.domain.pagedesign;

import lombok.Data;

@Data
public class PageUIElementSnapshot {
    private String activityId;
    private String code;
    private String templateId;
}
