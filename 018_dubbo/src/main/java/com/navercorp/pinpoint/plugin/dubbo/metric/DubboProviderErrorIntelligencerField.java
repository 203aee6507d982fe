/*
 * Accessor pair that holds a provider-error metric holder on a target. Both defaults throw
 * RuntimeException, so a used type must override them.
 */
package com.navercorp.pinpoint.plugin.dubbo.metric;

public interface DubboProviderErrorIntelligencerField {

    default DubboProviderErrorIntelligencerField getDubboProviderErrorIntelligencerField(){
        throw new RuntimeException("not method to run");
    }

    default void setDubboProviderErrorIntelligencerField(DubboProviderErrorIntelligencerField dubboProviderErrorIntelligencerField){
        throw new RuntimeException("not method to run");
    }
}
