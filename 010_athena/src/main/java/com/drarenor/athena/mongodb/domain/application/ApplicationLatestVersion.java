/*
 * Pairs an application with its version and latest compile version for an env; setters chain by
 * returning this.
 */
package com.drarenor.athena.mongodb.domain.application;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ApplicationLatestVersion {
    private String application;
    private String version;
    private String latestCompileVersion;
    private String env;
}
