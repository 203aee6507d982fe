package com.drarenor.athena.dto.fusion;

import lombok.Data;

@Data
public class AddProcessAndProjectDto {
    private String application;
    private String processId;
    private String projectCode;
}
