/*
 * Accessor pair that holds the metric holder for consumer calls tagged "consumer" and "0" on a
 * target. Both defaults throw RuntimeException unless overridden.
 */
package com.navercorp.pinpoint.plugin.dubbo.metric;

public interface DubboUnkonwConsumerIntelligencerField {

    default DubboUnkonwConsumerIntelligencerField getDubboUnkonwConsumerIntelligencerField(){
        throw new RuntimeException("not method to run");
    }

    default void setDubboUnkonwConsumerIntelligencerField(DubboUnkonwConsumerIntelligencerField dubboUnkonwConsumerIntelligencerField){
        throw new RuntimeException("not method to run");
    }
}
