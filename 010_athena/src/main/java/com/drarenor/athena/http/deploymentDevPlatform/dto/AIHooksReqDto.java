/*
 * A hooks question for the AI service, with app id, token, debug and stream flags.
 */
package com.drarenor.athena.http.deploymentDevPlatform.dto;

import lombok.Data;

@Data
public class AIHooksReqDto {
    private String question;
    private String devAppId;
    private String token;
    private Boolean debug;
    private Boolean stream;
}
