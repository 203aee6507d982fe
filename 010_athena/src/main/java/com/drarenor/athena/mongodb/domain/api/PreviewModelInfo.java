/*
 * Represents one preview table as a tree node with its fields, child tables and the ids linking it
 * to a related model; Lombok makes the fields private and adds accessors and both constructors.
 */
package com.drarenor.athena.mongodb.domain.api;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * 预览返回的数据结构
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreviewModelInfo {
    /***
     *是否主表格
     */
    Boolean mainFlag;
    String modelId;
    String modelName;
    String serviceCode;
    List<PreviewFieldInfo> fields;
    /**
     * Because this list holds the same type, Lombok's equals, hashCode and toString recurse
     * through the whole subtree.
     */
    List<PreviewModelInfo> children;
    String sourceModelId;
    String sourceFieldId;
    String relationType;
    String targetModelId;
    String targetFieldId;

    Map<String, MultiLanguageDTO> lang;
}
