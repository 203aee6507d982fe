/*
 * Fee record of an app: app code, isvId and creation time kept as a string; built with Lombok's
 * builder.
 */
package com.drarenor.athena.mongodb.domain.task;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FeeInfo {
    private String appCode;
    private String createTime;
    private String isvId;
}
