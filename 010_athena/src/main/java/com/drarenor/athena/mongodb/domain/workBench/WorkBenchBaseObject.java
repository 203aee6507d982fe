package com.drarenor.athena.mongodb.domain.workBench;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Audit fields of workbench documents, filled by MongoUserRepositoryDecorator's workBench* writes.
 */
@Data
@Accessors(chain = true)
public class WorkBenchBaseObject {
    private LocalDateTime createTime;
    private String createUserId;
    private String createUserName;
    private LocalDateTime modifyTime;
    private String modifyUserId;
    private String modifyUserName;
}
