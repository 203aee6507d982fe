/*
 * Accessor pair that stores a consumer-call metric holder on a target. Both defaults throw
 * RuntimeException unless they are overridden.
 */
package com.navercorp.pinpoint.plugin.dubbo.metric;

public interface DubboCallIntelligencerField {

    default DubboCallIntelligencerField getDubboCallIntelligencerField(){
        throw new RuntimeException("not method to run");
    }

    default void setDubboCallIntelligencerField(DubboCallIntelligencerField dubboCallIntelligencerField){
        throw new RuntimeException("not method to run");
    }
}
