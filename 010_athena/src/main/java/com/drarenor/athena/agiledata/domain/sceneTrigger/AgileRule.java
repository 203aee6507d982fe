package com.drarenor.athena.agiledata.domain.sceneTrigger;

import lombok.Data;

/**
 * A rule of a scene's show settings (stored with the show).
 */
@Data
public class AgileRule {
}
