/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the Kubernetes metadata of this process, read
 * from the settings (profiler.k8s.pod.uid), where the real agent reads the pod it runs in.
 */
package com.alibaba.apm.common.k8s;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

public class K8SMetadata {

    private final String podUID;

    public K8SMetadata(String podUID) {
        this.podUID = podUID;
    }

    public static K8SMetadata of(ProfilerConfig config) {
        return new K8SMetadata(config.readString("profiler.k8s.pod.uid", ""));
    }

    /** the pod's uid, "" outside Kubernetes */
    public String getPodUID() {
        return podUID;
    }
}
