/*
 * Holds constant build identifiers: version string, branch label and commit identifier.
 */
package com.navercorp.pinpoint.common;

public final class Version {

    public static final String VERSION = "1.7.0-SNAPSHOT";

    public static final String BRANCH = "2.5.8.1";

    public static final String COMMIT = "ab31ae6e";

}
