/*
 * Wraps the exec chain of each HttpClient 4 InternalHttpClient in a mock wrapper the first time
 * the client executes. Every later request on that client then passes through the mock rules
 * before reaching the original chain.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.mock.wrappers.ApacheHttpClient4XMockWrapper;
import org.apache.http.impl.execchain.ClientExecChain;

import java.lang.reflect.Field;

/**
 * Before an HttpClient 4 client (InternalHttpClient.doExecute) runs its first request, wraps its exec chain in an
 * ApacheHttpClient4XMockWrapper, once, so requests are answered by the mock rules.
 */
public class ApacheHttpClient4XMockInstallInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {
        try {
            Field field = ClassLoadUtils.findField(target.getClass(), "execChain");
            // execChain is a final field, so its modifier is changed before set can write to it.
            ClassLoadUtils.updateFinalModifierField(field);
            // Locking on the client makes the check and the replacement one step, so two threads
            // starting requests on a new client cannot wrap it twice.
            synchronized (target) {
                Object chain = field.get(target);
                if (!(chain instanceof ApacheHttpClient4XMockWrapper)) {
                    field.set(target, new ApacheHttpClient4XMockWrapper((ClientExecChain) chain));
                }
            }
        } catch (Throwable e) {
            // Only the message is logged, and the client keeps its original chain.
            LOGGER.error("fail to install the http client mock: " + e.getMessage());
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
