/*
 * Holds a service type and its parameters as a single string.
 */
package com.drarenor.athena.mongodb.domain.other;

import lombok.Data;

@Data
public class EspAsyncData {
    private String params;
    private String serviceType;
}
