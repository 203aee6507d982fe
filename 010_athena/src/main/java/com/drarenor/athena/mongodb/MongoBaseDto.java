package com.drarenor.athena.mongodb;

import java.util.Date;

import lombok.Data;

/**
 * Audit fields of every stored document; the repository decorators fill them on write. leadFromApp names the
 * application an import brought the document from.
 */
@Data
public class MongoBaseDto {
    private String createBy;
    private Date createDate;
    private String editBy;
    private Date editDate;
    private String leadFromApp;
}
