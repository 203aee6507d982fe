/*
 * A successful ESP reply: its business fields and the data source key.
 */
package com.drarenor.athena.domain.esp;

import java.util.List;

import lombok.Data;

@Data
public class EspResponseSuccess {
    private List<EspResponseField> businessFields;
    private String datasourceKey;
}
