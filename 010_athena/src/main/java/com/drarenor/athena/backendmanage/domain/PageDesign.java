/*
 * Maps one designer record to the MongoDB collection "pageDesign"; Lombok makes the fields private
 * and generates getters, setters that return this for chaining, and equals/hashCode that ignore
 * fields inherited from MongoBaseDto.
 */
package com.drarenor.athena.backendmanage.domain;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 指定collname: pageDesign
 * 用于存储所有设计器相关信息
 */
@Document(collection = "pageDesign")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class PageDesign extends MongoBaseDto {

    public static final String DESIGNER_SIGN_DOCUMENT_CATEGORY = "DESIGNER-SIGN-DOCUMENT";

    public static final String DESIGNER_DOCUMENT_CATEGORY = "DESIGNER-DOCUMENT";

    @Id
    String objectId;

    String  code;

    String application;

    String name;

    String type;

	String sourceType;

    Boolean dependOnGroundEnd;

    String authorityPrefix;

    Integer abandon;

    Boolean isDeleted;

    /**
     * 该设计表单是否需要根据模型生成所有标准操作dsl
     */
    Boolean generateDslAction;

    String serviceCode;

    String simpleModelCode;

    String  simpleModelServiceCode;

    Long simpleModelId;

    /**
     * Only this flag has a default: a new instance starts with false, while the other Boolean
     * fields start as null, so readers must handle null for them.
     */
    Boolean supportNavigateFlag = false;

    String navigateModelCode;

    String navigateModelServiceCode;

    Long navigateModelId;

    /** 所属分类 */
    String category;

	Boolean autoGenerateFlag;
    /**
     * 业务编号
     */
    String businessCode;

    /**
     * 模型类型
     */
    String modelType;

    /** 是否需要状态管理 */
    Boolean manageStatusNeeded;

    String tenantId;

}
