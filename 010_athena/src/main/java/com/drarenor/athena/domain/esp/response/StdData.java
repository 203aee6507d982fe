/*
 * Wraps the EAI result as a JSON string; StdDataBuilder fills it with a success result.
 */
package com.drarenor.athena.domain.esp.response;

import lombok.Data;

@Data
public class StdData {
    private String eaiResult;
}
