/*
 * Stand-in: a service type (code, name, description, properties) as recorded on spans and span events.
 */
package com.navercorp.pinpoint.common.trace;

public interface ServiceType {

    short getCode();

    String getName();

    ServiceType UNDEFINED = ServiceTypeFactory.of(-1, "UNDEFINED_SERVICE_TYPE", "UNDEFINED");
    ServiceType STAND_ALONE = ServiceTypeFactory.of(1000, "STAND_ALONE");
    ServiceType DUBBO = ServiceTypeFactory.of(1110, "DUBBO_PROVIDER", "DUBBO", ServiceTypeProperty.RECORD_STATISTICS);
    ServiceType DUBBO_CONSUMER = ServiceTypeFactory.of(9110, "DUBBO_CONSUMER", ServiceTypeProperty.RECORD_STATISTICS);
    ServiceType YIT_REPLAY = ServiceTypeFactory.of(9990, "YIT_REPLAY", ServiceTypeProperty.TERMINAL);
}
