package com.drarenor.athena.dto.ai;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The state of a generation a user waits for (kept in Redis): success once done, the result or error, and the retries left.
 */
@Data
@NoArgsConstructor
public class GptExecuteCache {
    private String data;
    private Boolean success;
    private Integer retry;

    public GptExecuteCache(Integer retry) {
        this.retry = retry;
    }

    public GptExecuteCache(String data, Boolean success) {
        this.data = data;
        this.success = success;
    }
}
