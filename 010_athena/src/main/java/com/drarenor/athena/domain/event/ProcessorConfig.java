/*
 * Processor settings of a subscription; holds only a process id.
 */
package com.drarenor.athena.domain.event;

import lombok.Data;

@Data
public class ProcessorConfig {
    private String processId;
}
