/*
 * Maps the aimScene collection: a scene of an application, with its identity and trigger in type
 * and what it sends on each channel in settings.
 */
package com.drarenor.athena.domain.messagecenter;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@EqualsAndHashCode(callSuper = false)
@Document(collection = "aimScene")
public class AimScene extends MongoBaseDto {
    @Id
    private String objectId;
    private String application;
    private AimSceneBaseConfig type;
    private List<AimSceneSendContent> settings;
}
