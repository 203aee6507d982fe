/*
 * Decides on the provider side whether a caller may invoke a Dubbo method. It reads the caller's
 * app id from the attachment the consumer filter sets, then builds a method signature from the
 * service interface, version and group (each defaulting to an empty string), method name and
 * parameter types. The Dubbo application rule then judges that pair. Allowed calls are logged at
 * info and forwarded. Rejected calls, and any failure while building the signature, log a warning
 * and throw a RuntimeException before the target is invoked. The check is skipped when auth is
 * degraded or disabled, or when the rule is off.
 */
package com.navercorp.pinpoint.plugin.reactive.auth.dubbo.apache;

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
            return invoker.invoke(invocation);
        }
        if (!AuthConstants.dubboApplicationRule.isEnable()) {
            return invoker.invoke(invocation);
        }

        // Builds the log line, for example "[ServiceAuth] appId: a1 method: m success". On
        // rejection the same text becomes the exception message.
        StringBuffer result = new StringBuffer("[ServiceAuth]");
        String appId = null;
        String simpleName = null;
        try {
            String[] parameterTypes =
                    MicroServiceCommonUtil.parameterTypes(invocation.getMethodName(), invoker.getInterface(), invocation.getParameterTypes());
            // Null when the caller sent no such attachment; a null id is passed to couldPass
            // unchanged.
            appId = invocation.getAttachment("__micro.service.app.id__");
            simpleName = MseServiceAuth.Method.getSimpleName(invoker.getUrl().getServiceInterface(),
                    invoker.getUrl().getParameter("version", ""),  invoker.getUrl().getParameter("group", ""),
                    invocation.getMethodName(), parameterTypes);
            result.append(" appId: ").append(appId);
            result.append(" method: ").append(simpleName);
        } catch (Throwable throwable) {
            LOGGER.warn(result.toString() + "meet throwable:{}", throwable);
            throw new RuntimeException(result.toString() + " Forbidden", throwable);
        }
        if (!AuthConstants.dubboApplicationRule.couldPass(appId, simpleName)) {
            result.append(" Forbidden");
            LOGGER.warn(result.toString());
            throw new RuntimeException(result.toString());
        }
        result.append(" success");
        LOGGER.info(result.toString());
        return invoker.invoke(invocation);
    }

}
