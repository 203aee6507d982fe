package com.drarenor.athena.domain.mqtt;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A notification about one user's request (an application role asked for), with its texts.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Document(collection = "userMessageNotification")
public class UserMessageNotification extends MessageNotification {
    private String userId;
    private String application;
    private String role;
    private String title;
    private String content;
    private String writing;
    private Map<String, MultiLanguageDTO<String>> lang;
}
