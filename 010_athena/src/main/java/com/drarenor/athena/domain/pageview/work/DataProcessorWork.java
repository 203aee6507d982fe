/*
 * Gives the runtime data processor: its type, service name and params string; setters chain.
 */
package com.drarenor.athena.domain.pageview.work;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DataProcessorWork {
    private String params;
    private String serviceName;
    private String type;
}
