/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): endpoints an operator ordered to be ejected. The real agent
 * has the instructions pushed; here they are the setting profiler.micro.service.outlier.<rpcType>.eject
 * ("ip:port,ip:port").
 */
package com.navercorp.pinpoint.bootstrap.microservice.outlier;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceSettings;

import java.util.Arrays;

public final class OutlierInstructionCenter {

    private OutlierInstructionCenter() {
    }

    public static boolean needEjection(String endpoint, int rpcType) {
        String list = MicroServiceSettings.get("profiler.micro.service.outlier." + rpcType + ".eject", "");
        return endpoint != null && Arrays.asList(list.replace(" ", "").split(",")).contains(endpoint);
    }
}
