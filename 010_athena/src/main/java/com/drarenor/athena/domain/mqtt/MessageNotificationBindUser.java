package com.drarenor.athena.domain.mqtt;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A user who asked not to be reminded of a notification again.
 */
@Data
@Accessors(chain = true)
@Document(collection = "messageNotificationBindUser")
public class MessageNotificationBindUser {
    private String notificationCode;
    private String userId;
}
