/*
 * Describes one model to publish: its code, description, schema, source, app info map and a string
 * flag for reusing an existing table.
 */
package com.drarenor.athena.domain.pagedesign;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PublishModelDto {
    private Map<String,String> appInfo;
    private String code;
    private String description;
    private String modelComeFrom;
    private Model schema;
    private String useExistedTable;
}
