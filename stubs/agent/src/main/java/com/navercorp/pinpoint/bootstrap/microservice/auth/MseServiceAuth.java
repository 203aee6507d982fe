/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): names of what service auth protects.
 */
package com.navercorp.pinpoint.bootstrap.microservice.auth;

import com.navercorp.pinpoint.bootstrap.microservice.common.CommonConstants;

public final class MseServiceAuth {

    private MseServiceAuth() {
    }

    public static final class Method {

        private Method() {
        }

        /** service id (path:version:group) # method (parameter types): "com.foo.Api:1.0.0:#sayHi(java.lang.String)" */
        public static String getSimpleName(String serviceInterface, String version, String group, String methodName, String[] parameterTypes) {
            StringBuilder name = new StringBuilder(CommonConstants.getServiceId(serviceInterface,
                    version == null || version.isEmpty() ? null : version, group == null || group.isEmpty() ? null : group));
            name.append('#').append(methodName).append('(');
            for (int i = 0; parameterTypes != null && i < parameterTypes.length; i++) {
                name.append(i == 0 ? "" : ",").append(parameterTypes[i]);
            }
            return name.append(')').toString();
        }
    }
}
