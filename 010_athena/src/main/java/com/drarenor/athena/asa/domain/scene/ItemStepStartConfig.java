/*
 * Configuration of a start step, carrying a list of element metadata entries.
 */
package com.drarenor.athena.asa.domain.scene;

import java.util.List;

import lombok.Data;

@Data
public class ItemStepStartConfig extends ItemStepConfig {

    private List<ItemStepElement> element_metadata;

}
