/*
 * Wires an outbound-only MQTT path. A direct channel passes each message to a Paho handler, which
 * publishes it to the configured broker using the client id and any credentials from
 * MqttProperties.
 */
package com.drarenor.athena.config.mqtt;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.mqtt.core.DefaultMqttPahoClientFactory;
import org.springframework.integration.mqtt.outbound.MqttPahoMessageHandler;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;

/**
 * mqttOutboundChannel: messages sent to it (topic and QoS in their headers) go to the broker.
 */
@Configuration
public class MqttConfig {

    @Bean
    public MessageChannel mqttOutboundChannel() {
        // A DirectChannel runs the handler on the sender's thread, so an error while handing off
        // the message surfaces in the caller.
        return new DirectChannel();
    }

    @Bean
    @ServiceActivator(inputChannel = "mqttOutboundChannel")
    public MessageHandler mqttOutbound(MqttProperties mqttProperties) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setServerURIs(new String[]{mqttProperties.getUrl()});
        // Credentials are set only when a username is configured, and a null password then becomes
        // an empty one.
        if (mqttProperties.getUsername() != null) {
            options.setUserName(mqttProperties.getUsername());
            options.setPassword(mqttProperties.getPassword() == null ? new char[0] : mqttProperties.getPassword().toCharArray());
        }
        DefaultMqttPahoClientFactory factory = new DefaultMqttPahoClientFactory();
        factory.setConnectionOptions(options);
        // The client id comes from the settings, and under MQTT two connections sharing one id
        // displace each other at the broker.
        MqttPahoMessageHandler handler = new MqttPahoMessageHandler(mqttProperties.getClientId(), factory);
        // In async mode, a send returns without waiting for the broker to confirm delivery.
        handler.setAsync(true);
        return handler;
    }
}
