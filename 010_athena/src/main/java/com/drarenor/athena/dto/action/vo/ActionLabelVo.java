package com.drarenor.athena.dto.action.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One action label: its type (the label stored on actions) and its display name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ActionLabelVo {
    private String labelType;
    private String labelName;
}
