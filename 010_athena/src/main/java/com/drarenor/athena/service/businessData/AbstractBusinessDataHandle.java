package com.drarenor.athena.service.businessData;

import lombok.Data;

@Data
public class AbstractBusinessDataHandle {
    private String abstractBusinessDataOperate;
}
