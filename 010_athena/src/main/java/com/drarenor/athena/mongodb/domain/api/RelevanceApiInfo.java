package com.drarenor.athena.mongodb.domain.api;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An API bound to a model: its name and type (list, detail, create...), the model table it serves
 * and its request and response fields.
 */
@Data
@Accessors(chain = true)
public class RelevanceApiInfo {
    private String apiName;
    private String apiType;
    private String apiDescription;
    private String tableName;
    private Boolean isCustom;
    private ApiConfig apiConfig;

    /**
     * A copy sharing nothing with this one.
     */
    public RelevanceApiInfo deepCopy() {
        return JSON.parseObject(JSON.toJSONString(this), RelevanceApiInfo.class);
    }

    @Data
    @Accessors(chain = true)
    public static class ApiConfig {
        private String serviceName;
        private List<ApiDataField> request_parameters;
        private List<ApiDataField> response_object;
    }

    @Data
    @Accessors(chain = true)
    public static class ApiDataField {
        private String data_name;
        private String data_type;
        private String fieldType;
        private String modelFieldType;
        private String type;
        private String fullPath;
        private String description;
        private MultiLanguageDTO lang;
        private String required;
        private Boolean show;
        private Long dictionaryId;
        private List<String> members;
        private List<ApiDataField> field;
        private StateTransferConfig stateTransferConfig;

        /**
         * The status change an enable/disable API makes on the manage_status field.
         */
        @Data
        public static class StateTransferConfig {
            private String sourceId;
            private String targetIds;
        }
    }
}
