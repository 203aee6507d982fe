/*
 * Lombok-generated accessors carry one custom control's type, title and nested language map.
 */
package com.drarenor.athena.mongodb.domain.appCustomConfig;

import java.util.Map;

import lombok.Data;

@Data
public class CustomControlRes {
    private String type;
    private String title;
    private Map<String, Map<String, String>> lang;
}
