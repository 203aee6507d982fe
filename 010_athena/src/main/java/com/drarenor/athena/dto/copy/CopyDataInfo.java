package com.drarenor.athena.dto.copy;

import java.util.List;

import lombok.Data;

/**
 * What a reference-to-copy writes into application: the data states and tasks, each as its new
 * data and the source it is copied from.
 */
@Data
public class CopyDataInfo {
    private String application;
    private List<MapKeyProperty> taskMapKey;
    private List<MapKeyProperty> dataStateMapKey;

    @Data
    public static class MapKeyProperty {
        private Object newData;
        private String sourceCode;
        private String sourceApplication;
        private String sourceAdpVersion;
    }
}
