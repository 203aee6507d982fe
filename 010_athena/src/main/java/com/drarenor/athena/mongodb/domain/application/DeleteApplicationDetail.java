package com.drarenor.athena.mongodb.domain.application;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One step record of an application deletion (deleteNo): start, success or fail with the error.
 */
@Data
@Accessors(chain = true)
@Document(collection = "deleteApplicationDetail")
public class DeleteApplicationDetail {
    @Id
    private String objectId;
    private String applicationCode;
    private String deleteNo;
    private Date time;
    private String result;
    private String content;
    private Long executeTimeMills;
    private List<Object> errorStack;
    private String cause;
    private String errorMessage;
}
