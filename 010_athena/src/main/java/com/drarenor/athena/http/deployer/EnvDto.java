package com.drarenor.athena.http.deployer;

import lombok.Data;

/**
 * An environment a service is deployed to: its name and the deployer's address there.
 */
@Data
public class EnvDto {
    private String envName;
    private String uri;
}
