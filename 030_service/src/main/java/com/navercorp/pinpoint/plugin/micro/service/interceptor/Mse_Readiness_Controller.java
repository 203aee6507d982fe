/*
 * Serves the readiness probe at /__mse__/readiness, answering 500 with no body until
 * StartupContext reports ready, then 200 with "ok". It is registered by hand through the two
 * Spring interceptors.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.microservice.online.StartupContext;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;

class Mse_Readiness_Controller {

    @RequestMapping(value = "/__mse__/readiness")
    public ResponseEntity healthCheck() {
        if (!StartupContext.readiness()) {
            return ResponseEntity.status(500).build();
        }
        return ResponseEntity.ok("ok");
    }
}
