/*
 * An around interceptor that leaves the intercepted call unchanged: before is empty, and after
 * only returns early when mocking is disabled.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class OkHttpClient3XInterceptor implements AroundInterceptor {

  private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

  @Override
  public void before(Object target, Object[] args) {
  }

  @Override
  public void after(Object target, Object[] args, Object result, Throwable throwable) {
    if (!MicroServiceConfig.isMockEnable()) {
      return;
    }
  }
}
