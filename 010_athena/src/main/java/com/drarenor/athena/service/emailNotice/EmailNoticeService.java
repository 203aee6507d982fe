/*
 * Contract for sending an app-switch notice with application, environment name and content.
 */
package com.drarenor.athena.service.emailNotice;

public interface EmailNoticeService {
    void sendAppSwitchNotice(String contacts, String application, String envName, String content);
}
