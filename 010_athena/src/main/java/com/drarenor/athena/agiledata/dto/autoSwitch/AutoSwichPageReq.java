package com.drarenor.athena.agiledata.dto.autoSwitch;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of an application's automatic release tasks (pageNo from 1).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AutoSwichPageReq {
    private String application;
    private int pageNo;
    private int pageSize;
}
