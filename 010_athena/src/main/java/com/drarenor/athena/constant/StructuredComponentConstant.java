package com.drarenor.athena.constant;

import java.util.Arrays;
import java.util.List;

/**
 * Types of the structured components a mechanism is made of.
 */
public class StructuredComponentConstant {
    private static final List<String> ALL = Arrays.asList("MechanismPrinciple", "MechanismPrincipleDetail", "MechanismVariable", "MechanismVariableApi", "MechanismDrive");

    public static List<String> getAll() {
        return ALL;
    }
}
