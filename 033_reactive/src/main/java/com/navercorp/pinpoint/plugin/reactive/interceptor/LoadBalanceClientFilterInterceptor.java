/*
 * Runs before the gateway's global filter list is used and adds filters to it in place. The
 * graceful-shutdown and canary filters go at the end, and while body parsing is on, a request-body
 * caching filter goes at the head so later filters can read the body.
 */
package com.navercorp.pinpoint.plugin.reactive.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.plugin.reactive.filter.CacheRequestBodyFilter;
import com.navercorp.pinpoint.plugin.reactive.filter.MicroServiceCanaryFilter;
import com.navercorp.pinpoint.plugin.reactive.filter.MicroServiceGraceFulShutDownFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.cloud.gateway.filter.GlobalFilter;

public class LoadBalanceClientFilterInterceptor implements AroundInterceptor {


    private InterceptorScope interceptorScope;

    public LoadBalanceClientFilterInterceptor(InterceptorScope interceptorScope) {
        this.interceptorScope = interceptorScope;
    }

    @Override
    public void before(Object target, Object[] args) {
        // args[0] is the gateway's global filter list, changed in place before use. The shutdown
        // and canary filters are always appended.
        List<GlobalFilter> filters = (List<GlobalFilter>) args[0];
        filters.add(new MicroServiceGraceFulShutDownFilter());
        filters.add(new MicroServiceCanaryFilter(interceptorScope));

        // body解析开关默认开启，开启时新增这个filter
        String bodySwitch = System.getProperty("mse.body.parse.switch",System.getenv("mse.body.parse.switch"));
        if (bodySwitch == null) {
            bodySwitch = "true";
        }
        if (bodySwitch != null && "true".equals(bodySwitch)) {
            // 放在首位，先缓存请求体
            if (filters instanceof ArrayList) {
                ((ArrayList<GlobalFilter>) filters).add(0, new CacheRequestBodyFilter());
            }
        }

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
