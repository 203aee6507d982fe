package com.drarenor.athena.common.component;

/**
 * Types of the structured components of a mechanism.
 */
public enum ComponentTypeEnum {
    MechanismPrinciple, MechanismPrincipleDetail, MechanismVariable, MechanismVariableApi, MechanismDrive
}
