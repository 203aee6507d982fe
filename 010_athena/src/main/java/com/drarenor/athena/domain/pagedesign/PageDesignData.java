/*
 * Mutable holder pairing a data string with its type, collection, database, version and key
 * fields; Lombok setters return this, so calls can be chained.
 */
package com.drarenor.athena.domain.pagedesign;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PageDesignData {

    private String dataType;

    private String dataStr;

    private String collectionName;

    private String dbName;

    private String version;

    private String pk;

    /**
     * Typed as Object, so the key value may be of any type.
     */
    private Object pkValue;
}
