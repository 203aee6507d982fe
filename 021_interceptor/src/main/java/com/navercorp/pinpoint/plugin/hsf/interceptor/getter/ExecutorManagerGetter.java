/*
 * Accessor through which HSFExecutorManagerInterceptor reads a target's ExecutorManager.
 */
package com.navercorp.pinpoint.plugin.hsf.interceptor.getter;

import com.taobao.hsf.threadpool.ExecutorManager;

public interface ExecutorManagerGetter {

    ExecutorManager _$PINPOINT$_getExecutorManager();
}
