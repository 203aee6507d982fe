/*
 * Holds fixed version, branch and commit identifiers as public string constants.
 */
package com.navercorp.pinpoint.common;

/**
 * <p/>
 * 版本信息
 */
public final class Version {
    public static final String VERSION = "1.7.0-SNAPSHOT";


    public static final String BRANCH = "2.7.1.3-mse-beta";
    public static final String COMMIT = "55d119b";
}
