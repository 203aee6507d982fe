/*
 * The task an opening of server sources started, with its status.
 */
package com.drarenor.athena.http.deploymentDevPlatform.dto;

import lombok.Data;

@Data
public class OpenServerSourceResDto {
    private String taskId;
    private String taskStatus;
}
