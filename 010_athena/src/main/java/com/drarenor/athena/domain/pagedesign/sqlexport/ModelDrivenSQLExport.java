/*
 * Describes one model to export as SQL: its code, description, schema and app info.
 */
package com.drarenor.athena.domain.pagedesign.sqlexport;

import com.drarenor.athena.domain.pagedesign.Model;
import lombok.Data;

@Data
public class ModelDrivenSQLExport {
    private String code;
    private AppInfo appInfo;
    private String description;
    private Model schema;
}

