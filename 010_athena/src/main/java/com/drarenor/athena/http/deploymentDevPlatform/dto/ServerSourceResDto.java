package com.drarenor.athena.http.deploymentDevPlatform.dto;

import lombok.Data;

/**
 * A server source of the tenant on the developer platform: its type (ECS host, RDS database), id and name
 * and the cloud area it is in.
 */
@Data
public class ServerSourceResDto {
    private String type;
    private String sid;
    private String name;
    private String cloud;
    private String area;
}
