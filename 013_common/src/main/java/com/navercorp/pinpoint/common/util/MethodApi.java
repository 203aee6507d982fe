package com.navercorp.pinpoint.common.util;

/**
 * The API description of a method, kept per method in service metadata.
 */
public class MethodApi {
}
