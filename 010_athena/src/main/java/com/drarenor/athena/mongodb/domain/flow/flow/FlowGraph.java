package com.drarenor.athena.mongodb.domain.flow.flow;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

@Data
@EqualsAndHashCode(callSuper = false)
public class FlowGraph extends MongoBaseDto {
    private String adpStatus;
    private String application;
    private String code;
    private String groupCode;
    private String id;
    private List<Object> inputVariables;
    private List<FlowLink> links;
    private String name;
    private List<FlowNode> nodes;
    @Id
    private String objectId;
    private List<Object> outputVariables;
    private String skillCode;
    private String templateId;
    private String tenantId;
}
