/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a mock rule: which consumer app's calls to which provider app are answered by the agent, through its Spring Cloud and Dubbo mock items.
 */
package com.navercorp.pinpoint.bootstrap.microservice.mock;

import java.util.List;

public class MseMockRule {

    private Long id;
    private String name;
    private String region;
    private String namespaceId;
    private String accountId;
    private String consumerAppId;
    private String consumerAppName;
    private String providerAppId;
    private String providerAppName;
    private List<SpringCloudMockItem> scMockItems;
    private List<DubboMockItem> dubboMockItems;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setConsumerAppId(String consumerAppId) {
        this.consumerAppId = consumerAppId;
    }

    public void setConsumerAppName(String consumerAppName) {
        this.consumerAppName = consumerAppName;
    }

    public void setProviderAppId(String providerAppId) {
        this.providerAppId = providerAppId;
    }

    public void setProviderAppName(String providerAppName) {
        this.providerAppName = providerAppName;
    }

    public List<SpringCloudMockItem> getScMockItems() {
        return scMockItems;
    }

    public void setScMockItems(List<SpringCloudMockItem> scMockItems) {
        this.scMockItems = scMockItems;
    }

    public List<DubboMockItem> getDubboMockItems() {
        return dubboMockItems;
    }

    public void setDubboMockItems(List<DubboMockItem> dubboMockItems) {
        this.dubboMockItems = dubboMockItems;
    }
}
