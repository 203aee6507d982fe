/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  a plug-in that is handed its TransformTemplate before setup.
 */
package com.navercorp.pinpoint.bootstrap.instrument.transformer;

public interface TransformTemplateAware {

    void setTransformTemplate(TransformTemplate transformTemplate);
}
