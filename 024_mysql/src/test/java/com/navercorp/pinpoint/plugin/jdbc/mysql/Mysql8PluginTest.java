package com.navercorp.pinpoint.plugin.jdbc.mysql;

/**
 * Connector/J 8.0 (its own surefire execution).
 */
public class Mysql8PluginTest extends CjConnectorJTests {
}
