/*
 * Accessor pair for attaching a consumer-error metric holder to a target. Both defaults throw
 * RuntimeException, so any type that is used must override them.
 */
package com.navercorp.pinpoint.plugin.dubbo.metric;

public interface DubboCallErrorIntelligencerField {

    default DubboCallErrorIntelligencerField getDubboCallErrorIntelligencerField(){
        throw new RuntimeException("not method to run");
    }

    default void setDubboCallErrorIntelligencerField(DubboCallErrorIntelligencerField dubboCallErrorIntelligencerField){
        throw new RuntimeException("not method to run");
    }
}
