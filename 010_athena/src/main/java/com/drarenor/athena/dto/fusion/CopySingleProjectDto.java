package com.drarenor.athena.dto.fusion;

import lombok.Data;

@Data
public class CopySingleProjectDto {
    private String projectName;
}
