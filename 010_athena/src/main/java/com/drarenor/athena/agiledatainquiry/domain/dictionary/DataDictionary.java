/*
 * Data model persisted by Spring Data in the MongoDB collection agiledatainquiry_data_dictionary,
 * tying a coded entry with per-language text to one data table and its list of field maps.
 */
package com.drarenor.athena.agiledatainquiry.domain.dictionary;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

// 数据模型
@Document(collection = "agiledatainquiry_data_dictionary")
@Data
public class DataDictionary extends MongoBaseDto{
    /**
     * Spring Data maps objectId to the document's _id field.
     */
    @Id
    private String objectId;
    private String application;
    private String code;
    private String name;
    private Map<String, MultiLanguageDTO> lang;
    private String dataTableCode;
    private String dataTableName;
    private List<FieldMap>  fieldMaps;
}
