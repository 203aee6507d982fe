/*
 * Returns the paths of the created model and its page design.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import lombok.Data;

@Data
public class BusinessAddResponse {
    private String modelPath;
    private String pageDesignPath;
}
