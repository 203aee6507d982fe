/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): makes the attachment of a scope invocation.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.scope;

public interface AttachmentFactory {

    Object createAttachment();
}
