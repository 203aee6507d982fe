/*
 * Carries an application and a code, both plain strings.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import lombok.Data;

@Data
public class LowCodeRequest {
    private String application;
    private String code;
}
