/*
 * The payload BusinessDirPublisher sends when a business directory's design object changes;
 * operationType names the kind of change.
 */
package com.drarenor.athena.listener.businessListener;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class BusinessDirEvent {
    private String businessCode;
    private String category;
    private String code;
    private Map<String,MultiLanguageDTO> lang;
    private String name;
    private String operationType;
    private String type;
    private String workType;
}
