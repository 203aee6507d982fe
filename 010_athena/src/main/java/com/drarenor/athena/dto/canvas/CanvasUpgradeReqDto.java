/*
 * Request naming what to upgrade: application, code, tab page and upgrade type.
 */
package com.drarenor.athena.dto.canvas;

import lombok.Data;

@Data
public class CanvasUpgradeReqDto {
    private String application;
    private String code;
    private String tabPage;
    private String upgradeType;
}
