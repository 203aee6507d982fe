/*
 * Forms the outermost wrapper: parameter, then model, then the export itself.
 */
package com.drarenor.athena.domain.pagedesign.sqlexport;

import lombok.Data;

@Data
public class ModelDrivenSQLExportParameter {
    private ModelDrivenSQLExportModel parameter;
}

