/*
 * Builds fixed, in-memory mock rule lists for exercising the mock handling without a live rule
 * source. Each of the three methods creates fresh objects on every call and returns a one-element
 * list whose rule has the same header: region, namespace, id 1, name, account, and consumer and
 * provider app identifiers. The methods differ only in the items attached. getRules1 and getRules
 * attach Spring Cloud items keyed by HTTP method and path, and getRules3 attaches Dubbo items
 * keyed by method name. Nothing is shared between calls, so a caller may mutate the returned rules
 * freely.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock;

import com.navercorp.pinpoint.bootstrap.microservice.mock.DubboMockItem;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MseMockRule;
import com.navercorp.pinpoint.bootstrap.microservice.mock.SpringCloudMockItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds static factories only; no instance state is kept.
 */
public class TestCases{
    public static List<MseMockRule> getRules1(){
        List<MseMockRule> rules = new ArrayList<>();
        MseMockRule rule = new MseMockRule();
        rule.setRegion("cn-beijing");
        rule.setNamespaceId("cn-beijing-1");
        rule.setId(1L);
        rule.setName("test_1");
        rule.setAccountId("account");
        rule.setConsumerAppId("consumer1");
        rule.setConsumerAppName("consumerappname");
        rule.setProviderAppId("provider1");
        rule.setProviderAppName("providerappname");
        // Spring Cloud items select a request by method plus path and carry an operation, a
        // condition and a payload.
        List<SpringCloudMockItem> springCloudMockItems = new ArrayList<>();
        SpringCloudMockItem springCloudMockItem = new SpringCloudMockItem();
        springCloudMockItem.setExecuteCondition("force");
        springCloudMockItem.setOper("return+json");
        springCloudMockItem.setValue("255.255.255.255");
        springCloudMockItem.setPath("/router/springcloud");
        springCloudMockItem.setMethod("get");
        springCloudMockItems.add(springCloudMockItem);
        // The variable is re-pointed to a new instance after the first one is added, so setting
        // fields on the second item leaves the first list element unchanged.
        springCloudMockItem = new SpringCloudMockItem();
        springCloudMockItem.setExecuteCondition("force");
        springCloudMockItem.setOper("return+json");
        springCloudMockItem.setValue("255.255.255.255");

        springCloudMockItem.setPath("/product");
        springCloudMockItem.setMethod("get");
        // Payload is a JSON array of four identical product objects, which the "return+json"
        // operation hands back as the response body for GET /product.
        springCloudMockItem.setValue("[{\"id\" : \"0PUK6V6EV0\",\"name\":\"变形金刚：大黄蜂 mock productlist\",\"description\" : 2,\"picture\" : \"/img/products/6.png\","
                + "\"price\" : 800}," +
                "{\"id\" : \"0PUK6V6EV0\",\"name\":\"变形金刚：大黄蜂 mock productlist\",\"description\" : 2,\"picture\" : \"/img/products/6.png\","
                + "\"price\" : 800}," +
                "{\"id\" : \"0PUK6V6EV0\",\"name\":\"变形金刚：大黄蜂 mock productlist\",\"description\" : 2,\"picture\" : \"/img/products/6.png\","
                + "\"price\" : 800}," +
                "{\"id\" : \"0PUK6V6EV0\",\"name\":\"变形金刚：大黄蜂 mock productlist\",\"description\" : 2,\"picture\" : \"/img/products/6.png\","
                + "\"price\" : 800}]");
        springCloudMockItems.add(springCloudMockItem);

        // Only the Spring Cloud item list is set here, so this rule carries no Dubbo items.
        rule.setScMockItems(springCloudMockItems);
        rules.add(rule);
        return rules;
    }

    /**
     * Both items use the same method "get" and path "dubbo", differing only in payload: a single
     * product object first, then an array of products.
     */
    public static List<MseMockRule> getRules(){
        List<MseMockRule> rules = new ArrayList<>();
        MseMockRule rule = new MseMockRule();
        rule.setRegion("cn-beijing");
        rule.setNamespaceId("cn-beijing-1");
        rule.setId(1L);
        rule.setName("test_1");
        rule.setAccountId("account");
        rule.setConsumerAppId("consumer1");
        rule.setConsumerAppName("consumerappname");
        rule.setProviderAppId("provider1");
        rule.setProviderAppName("providerappname");
        List<SpringCloudMockItem> springCloudMockItems = new ArrayList<>();
        SpringCloudMockItem item = new SpringCloudMockItem();
        item.setMethod("get");
        item.setPath("dubbo");
        item.setExecuteCondition("force");
        item.setOper("return+json");
        // A single JSON object, in contrast to the array payload of the second item below.
        item.setValue("{\"id\" : \"0PUK6V6EV0\",\"name\":\"变形金刚：大黄蜂 MOCK /product/{id}\",\"description\" : 2,\"picture\" : \"/img/products/6"
                + ".png\",\"price\" : 800}");
        springCloudMockItems.add(item);
        item = new SpringCloudMockItem();
        item.setMethod("get");
        item.setPath("dubbo");
        item.setExecuteCondition("force");
        item.setOper("return+json");
        item.setValue("[{\"id\" : \"0PUK6V6EV0\",\"name\":\"变形金刚：大黄蜂 mock productlist\",\"description\" : 2,\"picture\" : \"/img/products/6.png\","
                + "\"price\" : 800}," + "{\"id\" : \"0PUK6V6EV0\",\"name\":\"变形金刚：大黄蜂 mock productlist\",\"description\" : 2,\"picture\" : \"/img/products/6.png\","
                + "\"price\" : 800},{\"id\" : \"0PUK6V6EV0\",\"name\":\"变形金刚：大黄蜂 mock productlist\",\"description\" : 2,\"picture\" : "
                + "\"/img/products/6.png\","
                + "\"price\" : 800},{\"id\" : \"0PUK6V6EV0\",\"name\":\"变形金刚：大黄蜂 mock productlist\",\"description\" : 2,\"picture\" : "
                + "\"/img/products/6.png\","
                + "\"price\" : 800}]");
        springCloudMockItems.add(item);

        rule.setScMockItems(springCloudMockItems);
        rules.add(rule);
        return rules;
    }

    /**
     * Unlike the two methods above, this rule holds Dubbo items, matched by method name instead of
     * by path.
     */
    public static List<MseMockRule> getRules3(){
        List<MseMockRule> rules = new ArrayList<>();
        MseMockRule rule = new MseMockRule();
        rule.setRegion("cn-beijing");
        rule.setNamespaceId("cn-beijing-1");
        rule.setId(1L);
        rule.setName("test_1");
        rule.setAccountId("account");
        rule.setConsumerAppId("consumer1");
        rule.setConsumerAppName("consumerappname");
        rule.setProviderAppId("provider1");
        rule.setProviderAppName("providerappname");
        List<DubboMockItem> dubboMockItems = new ArrayList<>();
        DubboMockItem mockItem = new DubboMockItem();
        mockItem.setMethodName("getProviderIp");
        mockItem.setExecuteCondition("force");
        // The "throw" operation pairs with a value naming an exception rather than a JSON body.
        mockItem.setOper("throw");
        // The value joins a fully qualified exception class name and a message text around '*';
        // Utils.getException builds an exception from exactly such a class name and message.
        mockItem.setValue("java.lang.NullPointerException*my customized exception");
        dubboMockItems.add(mockItem);
        mockItem = new DubboMockItem();
        mockItem.setMethodName("viewCart");
        mockItem.setExecuteCondition("force");
        mockItem.setOper("return+json");
        // A JSON array with one cart entry, returned for viewCart under the "return+json"
        // operation.
        mockItem.setValue("[{\"productID\" : \"0PUK6V6EV0\",\"quantity\" : 2,\"productName\" : \"变形金刚：大黄蜂\",\"productPicture\" : \"/img/products/6.png\",\"price\" : 800}]");
        dubboMockItems.add(mockItem);
        // Set through setDubboMockItems, so the Spring Cloud item list of this rule stays unset.
        rule.setDubboMockItems(dubboMockItems);
        rules.add(rule);
        return rules;
    }

}
