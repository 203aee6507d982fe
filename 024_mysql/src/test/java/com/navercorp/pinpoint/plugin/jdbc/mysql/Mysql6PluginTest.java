package com.navercorp.pinpoint.plugin.jdbc.mysql;

/**
 * Connector/J 6.0 (its own surefire execution).
 */
public class Mysql6PluginTest extends CjConnectorJTests {
}
