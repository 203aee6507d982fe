/*
 * Reads the discovery-registry metadata map from a Ribbon Server by matching its exact runtime
 * class name against known server types and casting to that type.
 */
package com.navercorp.pinpoint.plugin.micro.service.common;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.Map;

import org.apache.curator.x.discovery.ServiceInstance;
import org.springframework.cloud.alicloud.ans.ribbon.AnsServer;
import org.springframework.cloud.consul.discovery.ConsulServer;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.cloud.zookeeper.discovery.ZookeeperServer;

public class GrayUtils {

    /**
     * Matching is by exact class name, so a subclass of any listed type, or any server type not
     * listed, falls through and the method returns null. Nacos and Ans each appear under two
     * package names, and each branch casts to the class with that exact name.
     */
    public static Map<String, String> extractSpringCloudMetadata(Server server) {
        Map<String, String> metadata = null;
        String serverClazzName = server.getClass().getName();

        if (serverClazzName.equals("com.alibaba.cloud.nacos.ribbon.NacosServer")) {
            NacosServer nacosServer = (NacosServer) server;
            metadata = nacosServer.getMetadata();
        } else if(serverClazzName.equals("org.springframework.cloud.alibaba.nacos.ribbon.NacosServer")){
            org.springframework.cloud.alibaba.nacos.ribbon.NacosServer nacosServer = (org.springframework.cloud.alibaba.nacos.ribbon.NacosServer) server;
            metadata = nacosServer.getMetadata();
        } else if (serverClazzName.equals("org.springframework.cloud.alicloud.ans.ribbon.AnsServer")) {
            AnsServer ansServer = (AnsServer) server;
            metadata = ansServer.getMetadata();
        } else if (serverClazzName.equals("com.alibaba.alicloud.ans.ribbon.AnsServer")) {
            com.alibaba.alicloud.ans.ribbon.AnsServer ansServer = (com.alibaba.alicloud.ans.ribbon.AnsServer) server;
            metadata = ansServer.getMetadata();
        } else if (serverClazzName.equals("org.springframework.cloud.consul.discovery.ConsulServer")) {
            ConsulServer consulServer = (ConsulServer) server;
            metadata = consulServer.getMetadata();
        } else if (serverClazzName.equals("org.springframework.cloud.zookeeper.discovery.ZookeeperServer")) {
            // Zookeeper servers keep metadata in the payload of the wrapped Curator
            // ServiceInstance, not on the server itself.
            ZookeeperServer zookeeperServer = (ZookeeperServer) server;
            ServiceInstance<ZookeeperInstance> instance = zookeeperServer.getInstance();
            metadata = instance.getPayload().getMetadata();
        } else if (serverClazzName.equals("com.netflix.niws.loadbalancer.DiscoveryEnabledServer") ||
                serverClazzName.equals("org.springframework.cloud.netflix.ribbon.eureka.DomainExtractingServer")) {
            // Both the Netflix server and the Spring Cloud Eureka wrapper are read through the
            // DiscoveryEnabledServer view, taking metadata from its Eureka InstanceInfo.
            DiscoveryEnabledServer discoveryEnabledServer = (DiscoveryEnabledServer) server;
            metadata = discoveryEnabledServer.getInstanceInfo().getMetadata();
        }

        return metadata;
    }

}
