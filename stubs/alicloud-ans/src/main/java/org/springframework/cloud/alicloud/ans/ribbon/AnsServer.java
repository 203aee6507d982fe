/*
 * Stand-in of the ANS Ribbon server (spring-cloud-alicloud-ans, not served by Maven Central): a Ribbon Server
 * at host:port that carries the metadata its registry returned for the instance.
 */
package org.springframework.cloud.alicloud.ans.ribbon;

import com.netflix.loadbalancer.Server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AnsServer extends Server {

    private final Map<String, String> metadata;

    public AnsServer(String host, int port, Map<String, String> metadata) {
        super(host, port);
        this.metadata = metadata == null ? new HashMap<String, String>() : metadata;
    }

    public Map<String, String> getMetadata() {
        return Collections.unmodifiableMap(metadata);
    }
}
