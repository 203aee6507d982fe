package com.drarenor.athena.mongodb.domain.data;

import lombok.Data;

@Data
public class DataStateVo {
    private Boolean bcReference;
}
