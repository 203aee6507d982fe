package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.directory.AbstractDirectory;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.micro.service.common.dubbo.alibaba.CommonRouter;
import com.navercorp.pinpoint.plugin.micro.service.dubbo.alibaba.router.StateWrapperRouter;
import com.navercorp.pinpoint.plugin.micro.service.gray.dubbo.alibaba.SpelRouter;

import java.util.List;

/**
 * Dubbo 2.6 twin of ApacheDubboRouterInterceptor: after a directory sets its routers (AbstractDirectory.setRouters),
 * puts a StateWrapperRouter of that directory first and appends CommonRouter and SpelRouter.
 */
public class AlibabaDubboRouterInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        AbstractDirectory directory = (AbstractDirectory) target;
        List<Router> routers = directory.getRouters();
        routers.add(0, new StateWrapperRouter(directory));
        routers.add(new CommonRouter());
        routers.add(new SpelRouter());
    }
}
