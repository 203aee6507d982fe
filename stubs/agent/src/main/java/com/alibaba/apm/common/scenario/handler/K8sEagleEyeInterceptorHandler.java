/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a scenario handler that adds to an entry
 * span what it knows of the pod the request ran in.
 */
package com.alibaba.apm.common.scenario.handler;

import com.alibaba.apm.common.k8s.K8SMetadata;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;

public interface K8sEagleEyeInterceptorHandler {

    void beforeExec(SpanRecorder recorder, K8SMetadata k8SMetadata);
}
