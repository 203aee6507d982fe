/*
 * Wraps a fixed value as a successful Dubbo result: getValue and recreate both hand back the
 * value, and no exception is reported.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock;

import org.apache.dubbo.rpc.AbstractResult;

public class ApacheDubboMockResult extends AbstractResult {

  private final Object value;

  public ApacheDubboMockResult(Object value) {
    this.value = value;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public Throwable getException() {
    return null;
  }

  @Override
  public boolean hasException() {
    return false;
  }

  @Override
  public Object recreate() throws Throwable {
    return value;
  }

  @Override
  public Object getResult() {
    return null;
  }
}
