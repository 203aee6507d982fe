package com.drarenor.athena.mlops.common;

/**
 * The cloud environments a model service can run in.
 */
public enum EnvEnum {
    SERVICE_HW_TEST,
    SERVICE_HW_PROD
}
