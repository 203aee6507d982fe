/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): well-known clients, told by the start of the
 * User-Agent header (ignoring case).
 */
package com.navercorp.pinpoint.bootstrap.interceptor.http;

public enum SourceClientType {
    CURL("curl", "curl/"),
    WGET("wget", "Wget/"),
    POSTMAN("postman", "PostmanRuntime/"),
    APACHE_HTTP_CLIENT("apacheHttpClient", "Apache-HttpClient/"),
    OKHTTP("okhttp", "okhttp/"),
    JAVA("java", "Java/"),
    PYTHON_REQUESTS("pythonRequests", "python-requests/"),
    GO("go", "Go-http-client/"),
    BROWSER("browser", "Mozilla/");

    private final String id;
    private final String userAgentPrefix;

    SourceClientType(String id, String userAgentPrefix) {
        this.id = id;
        this.userAgentPrefix = userAgentPrefix;
    }

    public String getId() {
        return id;
    }

    /** the client the User-Agent names, or null for an unknown one */
    public static SourceClientType match(String userAgent) {
        if (userAgent == null) {
            return null;
        }
        for (SourceClientType type : values()) {
            if (userAgent.regionMatches(true, 0, type.userAgentPrefix, 0, type.userAgentPrefix.length())) {
                return type;
            }
        }
        return null;
    }
}
