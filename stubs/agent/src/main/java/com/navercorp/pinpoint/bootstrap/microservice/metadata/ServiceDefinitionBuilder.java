/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): builds the reported definition of a service: its parameters
 * and the public methods of its interface (or the methods of a method-API map), sorted by signature.
 */
package com.navercorp.pinpoint.bootstrap.microservice.metadata;

import com.navercorp.pinpoint.common.util.MethodApi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServiceDefinitionBuilder {

    private ServiceDefinitionBuilder() {
    }

    public static MicroServiceMetaData buildFullDefinition(Class<?> interfaceClass, Map<String, String> parameters) {
        return build(parameters, interfaceClass == null ? Collections.<Method>emptyList() : java.util.Arrays.asList(interfaceClass.getMethods()));
    }

    public static MicroServiceMetaData buildFullDefinition(Map<String, String> parameters, Map<Method, MethodApi> methodApiMap) {
        return build(parameters, methodApiMap == null ? Collections.<Method>emptyList() : methodApiMap.keySet());
    }

    private static MicroServiceMetaData build(Map<String, String> parameters, Collection<Method> methods) {
        MicroServiceMetaData metaData = new MicroServiceMetaData();
        metaData.setParameters(parameters == null ? new HashMap<String, String>() : new HashMap<String, String>(parameters));
        List<String> signatures = new ArrayList<String>();
        for (Method method : methods) {
            if (method.getDeclaringClass() == Object.class) {
                continue;
            }
            StringBuilder s = new StringBuilder(method.getName()).append('(');
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                s.append(i == 0 ? "" : ",").append(types[i].getName());
            }
            signatures.add(s.append("):").append(method.getReturnType().getName()).toString());
        }
        Collections.sort(signatures);
        for (String signature : signatures) {
            metaData.addMethod(signature);
        }
        return metaData;
    }
}
