/*
 * Holds one stored Application, as applicationOverView, beside its AssistantScene list; neither
 * field is filled here.
 */
package com.drarenor.athena.asa.controller.scene.dto;

import com.drarenor.athena.asa.domain.scene.AssistantScene;
import com.drarenor.athena.mongodb.domain.application.Application;

import java.util.List;

import lombok.Data;

/**
 * An assistant application with its scenes.
 */
@Data
public class AssistantSceneApplicationVO {
    private Application applicationOverView;
    private List<AssistantScene> assistantSceneList;
}
