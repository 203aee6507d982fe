/*
 * Records in the codeMapsToCode Mongo collection, each holding a table name, an origin code and
 * origin name, a code and an application as plain strings; Lombok generates accessors,
 * equals/hashCode, a builder and both constructors.
 */
package com.drarenor.athena.mongodb.domain.transfer;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "codeMapsToCode")
public class CodeMapsToCode extends MongoBaseDto {

    private String tableName;

    private String originCode;

    private String code;

    private String originName;

    private String application;

}
