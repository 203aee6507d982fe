package com.drarenor.athena.mongodb.domain.favourite;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A template (favourite) of a user: public or private (type), of a category (e.g. DTD), with its
 * content (for DTD a DTDFavouriteDto).
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
@Document(collection = "favourite")
public class Favourite extends MongoBaseDto {
    @Id
    private String objectId;
    private String code;
    private String name;
    private String description;
    private Map<String, MultiLanguageDTO> lang;
    private String type;
    private String category;
    private String application;
    private String attachment;
    private Object content;
    private Long userId;
    private String tenantId;
    private Date createTime;
    private Date updateTime;
}
