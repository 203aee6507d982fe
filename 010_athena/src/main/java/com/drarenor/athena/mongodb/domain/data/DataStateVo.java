package com.drarenor.athena.mongodb.domain.data;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A data state as the data map shows it, with whether it is referenced.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DataStateVo extends DataState {
    private Boolean bcReference;
}
