/*
 * Lombok-backed data holder that pairs a scene's code, name and recommendation intention with a
 * string-keyed map of MultiLanguageDTO values.
 */
package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class RecommendScene {
    private String sceneCode;
    private String sceneName;
    private String recommendIntention;
    private Map<String,MultiLanguageDTO> lang;
}
