package com.drarenor.athena.domain.mqtt;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A notification (notice, upgrade, product news) and who it goes to; status 1 not yet
 * effective, 2 effective, 3 revoked, 4 stopped.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document(collection = "messageNotification")
public class MessageNotification extends MongoBaseDto {
    @Id
    private String objectId;
    private String code;
    private String type;
    private Integer status;
    private Boolean isSend;
    private Date validTime;
    private Date invalidTime;
    private String topicType;
    private List<String> tenantIds;
    private List<String> userIds;
    private List<String> tenantIdUserIds;
}
