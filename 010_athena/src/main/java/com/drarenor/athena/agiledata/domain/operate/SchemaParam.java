package com.drarenor.athena.agiledata.domain.operate;

import lombok.Data;

/**
 * A field parameter picked in an operating preference (stored with the preference).
 */
@Data
public class SchemaParam {
}
