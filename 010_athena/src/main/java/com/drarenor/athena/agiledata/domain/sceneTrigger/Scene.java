/*
 * Lombok @Data class without fields; instances carry no values.
 */
package com.drarenor.athena.agiledata.domain.sceneTrigger;

import lombok.Data;

@Data
public class Scene {

}
