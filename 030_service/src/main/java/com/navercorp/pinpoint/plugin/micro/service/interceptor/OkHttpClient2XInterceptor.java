/*
 * An around interceptor whose before and after hooks are both empty, so the intercepted call runs
 * unchanged.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class OkHttpClient2XInterceptor implements AroundInterceptor {
  private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
  @Override
  public void before(Object target, Object[] args) {

  }

  @Override
  public void after(Object target, Object[] args, Object result, Throwable throwable) {

  }
}
