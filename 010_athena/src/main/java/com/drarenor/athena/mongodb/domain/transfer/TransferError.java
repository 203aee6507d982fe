/*
 * Records in the transferError Mongo collection, each holding an application, a transfer module,
 * error and statistic text, a date and stack trace lines; Lombok generates accessors, a builder
 * and both constructors.
 */
package com.drarenor.athena.mongodb.domain.transfer;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "transferError")
public class TransferError extends MongoBaseDto {

    /**
     * Spring Data maps this field to the document's _id, held as a string.
     */
    @Id
    private String objectId;

    private String application;

    private String transferModule;

    private String error;

    private String statistic;

    private Date date;

    /**
     * Kept as plain strings rather than StackTraceElement objects, so the stored document holds
     * only text.
     */
    private List<String> stackTraceElements;
}
