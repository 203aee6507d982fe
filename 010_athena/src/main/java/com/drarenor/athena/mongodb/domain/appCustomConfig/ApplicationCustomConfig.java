/*
 * A custom configuration of an application: its ids, name, description and texts, the custom
 * controls it offers, and the loading fields path, chunkName, remoteName, exposedModule and isMF.
 */
package com.drarenor.athena.mongodb.domain.appCustomConfig;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ApplicationCustomConfig {
    private String adpCode;
    private String application;
    private List<CustomControlRes> customControl;
    private String id;
    private String name;
    private String appId;
    private String description;
    private Map<String,Map<String,String>> lang;
    private String path;
    private String chunkName;
    private Boolean isMF;
    private String remoteName;
    private String exposedModule;
}
