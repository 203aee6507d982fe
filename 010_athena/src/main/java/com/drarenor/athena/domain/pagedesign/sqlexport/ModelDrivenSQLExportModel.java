/*
 * Wraps the export under a model key, adding one JSON nesting level.
 */
package com.drarenor.athena.domain.pagedesign.sqlexport;

import lombok.Data;

@Data
public class ModelDrivenSQLExportModel {
    private ModelDrivenSQLExport model;
}

