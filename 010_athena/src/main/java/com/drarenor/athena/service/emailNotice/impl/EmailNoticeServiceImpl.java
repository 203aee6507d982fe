/*
 * Packs application, environment name and content into a message map. It wraps that map, with the
 * fixed event id and the contacts, in an EmailParamReqDto and hands it to EmcEmailApiHelper in one
 * call.
 */
package com.drarenor.athena.service.emailNotice.impl;

import com.drarenor.athena.http.email.EmcEmailApiHelper;
import com.drarenor.athena.http.email.dto.EmailParamReqDto;
import com.drarenor.athena.service.emailNotice.EmailNoticeService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Mails about applications go out through the message centre's mail event.
 */
@Service
public class EmailNoticeServiceImpl implements EmailNoticeService {
    /**
     * Event id sent with every app-switch mail; it is package-private, so code in the same package
     * can read it.
     */
    static final String APP_SWITCH_EVENT = "ATHENA_APP_SWITCH_MAIL";

    @Autowired
    private EmcEmailApiHelper emcEmailApiHelper;

    @Override
    public void sendAppSwitchNotice(String contacts, String application, String envName, String content) {
        Map<String, Object> message = new HashMap<>();
        message.put("application", application);
        message.put("envName", envName);
        message.put("content", content);
        EmailParamReqDto email = new EmailParamReqDto();
        email.setEventId(APP_SWITCH_EVENT);
        // contacts is passed through as one string, unsplit.
        email.setContacts(contacts);
        email.setMessage(new EmailParamReqDto.Data(message));
        emcEmailApiHelper.sendEmail(email);
    }
}
