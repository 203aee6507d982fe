/*
 * Answer to an image creation: whether it succeeded, and a message.
 */
package com.drarenor.athena.http.deploymentDevPlatform.dto;

import lombok.Data;

@Data
public class CreateImageResDto {
    private String message;
    private Boolean success;
}
