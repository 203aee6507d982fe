/*
 * Maps the aimSceneProcessRelation collection. Each document links one node of a process, within
 * an application and version, to a scene, which it names by both sceneId and sceneSid.
 */
package com.drarenor.athena.domain.messagecenter;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A process node that sends a scene.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document(collection = "aimSceneProcessRelation")
public class AimSceneProcessRelation extends MongoBaseDto {
    @Id
    private String objectId;
    private String application;
    private String adpVersion;
    private String processId;
    private String nodeId;
    private String sceneId;
    private String sceneSid;
}
