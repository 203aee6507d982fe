package com.drarenor.athena.service.messagecenter.dto;

import lombok.Data;

@Data
public class AimEventListDto {
    private String application;
    /**
     * Part of the event name or id, case-insensitive.
     */
    private String condition;
    private int pageNum = 1;
    private int pageSize = 10;
}
