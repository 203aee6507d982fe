/*
 * Before the intercepted call, edits the router list passed as its first argument. A
 * StateWrapperRouter is inserted at the front, and a CommonRouter and then a SpelRouter are
 * appended at the end, so the call proceeds with the extended list.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.micro.service.common.dubbo.apache.CommonRouter;
import com.navercorp.pinpoint.plugin.micro.service.dubbo.apache.router.StateWrapperRouter;
import com.navercorp.pinpoint.plugin.micro.service.gray.dubbo.apache.SpelRouter;

import java.util.List;

public class ApacheDubboRouterInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {

        List routers = (List) args[0];

        SpelRouter spelRouter = new SpelRouter();

        try {
            // Any failure of the front insertion is swallowed, including constructing the router.
            // The two appends below are outside the try, so their failures propagate.
            routers.add(0, new StateWrapperRouter());
        } catch (Throwable e) {
            //ignore
        }
        routers.add(new CommonRouter());
        routers.add(spelRouter);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
