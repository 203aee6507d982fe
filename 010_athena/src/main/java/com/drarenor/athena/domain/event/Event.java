/*
 * Maps one event template stored in the MongoDB "eventTemplate" collection. Lombok generates the
 * accessors, a builder and both constructors, and its setters return the object so calls can be
 * chained. The fields hold identity, naming, per-language text, ownership, publishing state and
 * the perspective the template was added from.
 */
package com.drarenor.athena.domain.event;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Accessors(chain = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "eventTemplate")
@Tag(name = "eventTemplate实体")
public class Event extends MongoBaseDto {

    /**
     * Kept out of JSON in both directions, so API clients work with eventId rather than the
     * database key.
     */
    @JsonIgnore
    @Id
    private String objectId; // 唯一标识映射数据库_id

    private String eventId;
    private String customCode;
    private String eventName;
    private String eventLevel;
    private String eventType;
    private String eventOwner;
    /**
     * Keyed by language, with a MultiLanguageDTO holding the text for each language.
     */
    private Map<String, MultiLanguageDTO> lang;
    private String eventEnable;
    private String adpTenantId;
    private String application;
    private String bizCode;
    private String businessName;
    private String dataStruct;
    private Boolean supportExtend;
    private EventBodyExplain eventBodyExplain;
    private Boolean autoGenerateFlag;
    private String version;
    private String extendData;
    private Boolean publishFlag;
    private Date publishTime;
    @Schema(description = "object_perspective:业务对象视角  resource_perspective:资源视角")
    private String addSourceType;
    @Schema(description = "对应模型表(page)code")
    private String modelId;
    @Schema(description = "是否属于自定义事件，默认false")
    private Boolean isCustomDir = Boolean.FALSE;
    @Schema(description = "serviceCode 资源视角下新增视角 serviceCode 必需")
    private String serviceCode;

}
