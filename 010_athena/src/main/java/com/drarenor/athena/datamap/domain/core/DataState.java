/*
 * Holds only the code of the data that a state refers to.
 */
package com.drarenor.athena.datamap.domain.core;

import lombok.Data;

@Data
public class DataState {
    private String dataCode;
}
