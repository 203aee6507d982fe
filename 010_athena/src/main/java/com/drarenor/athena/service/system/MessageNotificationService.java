/*
 * Declares the contract for message notifications, which callers reach only through these
 * signatures: inserting, saving and updating a MessageNotification, querying lists of them,
 * reading a topic map of String pairs, and acting on one by its String code, plus a terminate call
 * that takes a GrantAuthParam.
 */
package com.drarenor.athena.service.system;

import com.drarenor.athena.auth.domain.GrantAuthParam;
import com.drarenor.athena.domain.mqtt.MessageNotification;

import java.util.List;
import java.util.Map;

public interface MessageNotificationService {
    void deleteNotificationBindUserAndRecord();

    MessageNotification insert(MessageNotification messageNotification);

    void noPrompt(String code);

    void pushMessageToMqtt(MessageNotification messageNotification);

    List<MessageNotification> queryAll();

    List<MessageNotification> queryInValidNotificationsForSend();

    List<MessageNotification> queryMessageByUser();

    List<MessageNotification> queryProductNews(Integer num);

    Map<String,String> queryTopic();

    List<MessageNotification> queryValidNotificationsByUserId();

    List<MessageNotification> queryValidNotificationsForSend();

    MessageNotification save(MessageNotification messageNotification);

    void send(String code);

    void terminate(String code);

    void terminateAuthMessageNotification(GrantAuthParam grantAuthParam);

    MessageNotification update(MessageNotification messageNotification);
}

