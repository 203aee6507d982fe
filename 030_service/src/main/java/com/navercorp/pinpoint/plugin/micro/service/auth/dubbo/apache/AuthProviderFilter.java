/*
 * Dubbo provider-side filter for the org.apache.dubbo API. It takes the caller's app id from the
 * invocation attachment and composes a method name from the interface, version, group, method name
 * and parameter type names. It then lets the invocation through only if the Dubbo application rule
 * accepts that pair. A rejected call throws, so the service implementation does not run.
 */
package com.navercorp.pinpoint.plugin.micro.service.auth.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.auth.AuthConstants;
import com.navercorp.pinpoint.bootstrap.microservice.auth.MseServiceAuth;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

public class AuthProviderFilter implements Filter {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        if (DegradeCenter.degradeAuth()) {
            return invoker.invoke(invocation);
        }
        if (!MicroServiceConfig.isAuthEnable()) {
            /**
             * auth没开
             */
            return invoker.invoke(invocation);
        }
        if (!AuthConstants.dubboApplicationRule.isEnable()) {
            /**
             * 规则没有放开
             */
            return invoker.invoke(invocation);
        }
        // One buffer serves as both the log message and the exception message. It starts with the
        // prefix, gains the appId and method, and ends with " Forbidden" or " success".
        StringBuffer result = new StringBuffer("[ServiceAuth]");
        String appId = null;
        String method = null;
        try {
            String[] params = MicroServiceCommonUtil.parameterTypes(invocation.getMethodName(), invoker.getInterface(), invocation.getParameterTypes());
            // This is null if the consumer attached nothing, for instance because its filter was
            // degraded or disabled. couldPass receives that null unchanged.
            appId = invocation.getAttachment("__micro.service.app.id__");
            // Missing version or group parameters default to an empty string, so unversioned and
            // ungrouped services still get a name.
            method = MseServiceAuth.Method.getSimpleName(invoker.getUrl().getServiceInterface(),
                    invoker.getUrl().getParameter("version", ""),
                    invoker.getUrl().getParameter("group", ""),
                    invocation.getMethodName(), params);
            result.append(" appId: ").append(appId);
            result.append(" method: ").append(method);
        } catch (Throwable error) {
            LOGGER.warn(result.toString() + "meet throwable:{}", error);
            // Every throwable raised while computing the name is wrapped in an RpcException whose
            // message holds the partial text.
            throw new RpcException(result.toString(), error);
        }
        if (!AuthConstants.dubboApplicationRule.couldPass(appId, method)) {
            result.append(" Forbidden");
            LOGGER.warn(result.toString());
            // Refusal surfaces as a RuntimeException, not an RpcException, and the call never
            // reaches the invoker.
            throw new RuntimeException(result.toString());
        }
        result.append(" success");
        LOGGER.info(result.toString());
        return invoker.invoke(invocation);
    }
}
