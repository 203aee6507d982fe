package com.drarenor.athena.domain.mqtt;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One push of a notification in a status to its MQTT topics, and whether it succeeded.
 */
@Data
@Accessors(chain = true)
@Document(collection = "messageNotificationDeliveryRecord")
public class MessageNotificationDeliveryRecord {
    private String notificationCode;
    private Date time;
    private Integer status;
    private String type;
    private List<String> topics;
    private String value;
    private String result;
}
