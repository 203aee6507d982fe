/*
 * Describes one assistant scene stored as a MongoDB document in the asa_assistantScene collection,
 * gathering its steps, data-flow graph, knowledge bases, identity and metrics; Lombok supplies
 * accessors, a builder and both constructors.
 */
package com.drarenor.athena.asa.domain.scene;

import com.drarenor.athena.mongodb.domain.BaseObject;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Lombok's generated equals and hashCode compare only the fields declared here, not those
 * inherited from BaseObject.
 */
@Document(collection = "asa_assistantScene")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AssistantScene extends BaseObject {
    /**
     * Spring Data maps this field to the document's _id key.
     */
    @Id
    private String objectId;
    private String code;
    private String name;
    /**
     *业务场景描述
     */
    private String description;
    /**
     *灵感方程式
     */
    private List<String> inspirationPhrase;

    private List<ItemStep> itemSteps;

    private DataFlowGraph dataFlowGraph;

    /**
     * Stored as a separate key from the single knowledgeBase field below.
     */
    private List<KnowledgeBase> knowledgeBases;
    /**
     * 图表知识库
     */
    private KnowledgeBase knowledgeBase;
    /**
     * 公开身份
     */
    private PublicIdentity publicIdentity;
    /**
     * 排序值
     */
    private Integer sort;
    /**
     * 类型
     */
    private Integer type;
    /**
     * 场景数据
     */
    private DataMetric dataMetric;
}
