/*
 * Stores one data flow as a MongoDB document in the agiledata_data_flow collection, keyed by
 * objectId. Lombok supplies the accessors, a builder and setters that return the object so calls
 * can chain. The flow's nodes and links sit in dataFlowConfig, and a separate raw JSON graph is
 * kept in dataFlowGraph.
 */
package com.drarenor.athena.agiledata.domain.dataFlow;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ProductLine;
import com.drarenor.athena.agiledata.enums.LockStatusEnum;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
@Document(collection = "agiledata_data_flow")
public class DataFlow extends MongoBaseDto {
    @Id
    private String objectId;
    private String application;
    private String code;
    private Boolean template;
    private List<String> types;
    private String dataFlowName;

    private String description;
    private Integer status;
    private Map<String, MultiLanguageDTO> lang;
    private String tenantId;

    private DataFlowConfig dataFlowConfig;
    private JSONObject dataFlowGraph;
    private Set<ProductLine> productLines;
    private Boolean editable;
    /**
     * An object made through the builder starts unlocked unless lockStatus is set explicitly on
     * that builder.
     */
    @Builder.Default
    private String lockStatus = LockStatusEnum.UNLOCK.getCode();
    private String belonging;
}
