package com.drarenor.athena.dto.canvas;

import lombok.Data;

@Data
public class CanvasUpgradeReqDto {
    private CharSequence[] application;
    private String code;
    private String tabPage;
    private CharSequence[] upgradeType;
}
