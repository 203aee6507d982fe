package com.drarenor.athena.domain.ai;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The outcome of a data entry generation for a table code in an application.
 */
@Data
@Accessors(chain = true)
@Document("gptDataEntryLog")
public class GptDataEntryLog {
    @Id
    private String objectId;
    private String code;
    private String appCode;
    private String result;
}
