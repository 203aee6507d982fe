/*
 * Pairs a performer type with a value of any Java type for it.
 */
package com.drarenor.athena.asa.domain.scene;

import lombok.Data;

@Data
public class ItemStepIdentity {

    /**
     * 執行者類型
     */
    private String performerType;

    /**
     * 對應執行者類型的值(多型別)
     */
    private Object performerValue;



}
