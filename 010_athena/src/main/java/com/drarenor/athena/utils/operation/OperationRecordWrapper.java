/*
 * Maps one recorded change to a document in the operationRecord Mongo collection. Lombok generates
 * the accessors and the no-argument constructor, and its equals and hashCode leave out the
 * MongoBaseDto fields.
 */
package com.drarenor.athena.utils.operation;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One change to a design document: which application and collection, the data, and the operation
 * (create, update, delete).
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
@Document(collection = "operationRecord")
public class OperationRecordWrapper extends MongoBaseDto {
    @Id
    private String objectId;
    private String application;
    private String collection;
    private Object data;
    private String operation;

    /**
     * Leaves objectId null, so Spring Data assigns a generated id when the record is inserted.
     */
    public OperationRecordWrapper(String application, String collection, Object data, String operation) {
        this.application = application;
        this.collection = collection;
        this.data = data;
        this.operation = operation;
    }
}
