package com.drarenor.athena.mongodb.domain.mechanism;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A group of mechanisms of an application, under a data group (the mechanisms name it by mechanismGroupCode).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@Document("mechanismGroup")
public class MechanismGroup extends MongoBaseDto {
    @Id
    private String objectId;
    private String code;
    private String name;
    private String dataGroupCode;
    private String application;
    private Map<String, MultiLanguageDTO> lang;
}
