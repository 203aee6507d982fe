/*
 * Variable definition of an application with Lombok accessors; objectId is the @Id, and
 * MongoBaseDto's fields are left out of equality.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

@Data
@EqualsAndHashCode(callSuper = false)
public class VariableDefinition extends MongoBaseDto {
    private String application;
    private String code;
    private String dataType;
    private String defaultValue;
    private String extendData;
    private List<Object> fieldOpenWindowMap;
    private String mechanismCode;
    @Id
    private String objectId;
    private Map<String,String> paramVisble;
    private List<String> paramVisbleScope;
    /**
     * Boxed Boolean, so it is null when unset.
     */
    private Boolean value;
}
