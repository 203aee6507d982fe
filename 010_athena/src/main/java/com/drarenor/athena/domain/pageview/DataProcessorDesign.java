/*
 * Describes a data processor by its type, service name and paras string.
 */
package com.drarenor.athena.domain.pageview;

import lombok.Data;

@Data
public class DataProcessorDesign {
    private String paras;
    private String serviceName;
    private String type;
}
