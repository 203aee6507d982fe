/*
 * Mongo record in the syncApplicationToBossScheduleRecord collection holding a start date, a
 * result and a time consumed; unlike its neighbours it doesn't extend MongoBaseDto.
 */
package com.drarenor.athena.mongodb.domain.application;

import java.util.Date;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "syncApplicationToBossScheduleRecord")
public class SyncApplicationToBossScheduleRecord  {
    @Id
    private String objectId;

    private Date startDate;

    /**
     * Each new instance starts as "success" until a setter changes it.
     */
    private String result="success";

    private Long timeConsume;
}
