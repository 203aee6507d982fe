package com.navercorp.pinpoint.plugin.dubbo.version.apache;

import com.navercorp.pinpoint.bootstrap.context.AsyncContext;
import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordResult;
import com.navercorp.pinpoint.plugin.dubbo.version.DubboClassService;
import com.navercorp.pinpoint.plugin.dubbo.version.RpcInvocationProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.config.AbstractReferenceConfig;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.config.spring.ReferenceBean;
import org.apache.dubbo.config.spring.ServiceBean;
import org.apache.dubbo.container.spring.SpringContainer;
import org.apache.dubbo.remoting.Channel;
import org.apache.dubbo.remoting.exchange.Request;
import org.apache.dubbo.rpc.AppResponse;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.InvokeMode;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.protocol.dubbo.FutureAdapter;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * incubator-dubbo
 */
public class ApacheDubboClassService implements DubboClassService {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(ApacheDubboClassService.class);

    /**
     * Eager singleton; the constructor is private, so getINSTANCE is the only way to obtain an
     * instance.
     */
    private static final ApacheDubboClassService INSTANCE = new ApacheDubboClassService();

    public static ApacheDubboClassService getINSTANCE() {
        return INSTANCE;
    }

    private ApacheDubboClassService() {
    }

    @Override
    public Class<?> getInterface(Object target) {
        // Anything that is not an Invoker yields null, so callers must handle a null interface.
        if (target instanceof Invoker) {
            return ((Invoker<?>) target).getInterface();
        }
        return null;
    }

    @Override
    public Throwable getException(Object result) {
        // Null comes back for a null input, for a non-Result input, and for a Result that carries
        // no exception.
        return result == null ? null : result instanceof Result ? ((Result) result).getException() : null;
    }

    @Override
    public String getLocalAddressString() {
        return RpcContext.getContext().getLocalAddressString();
    }

    @Override
    public String getRemoteAddressString() {
        return RpcContext.getContext().getRemoteAddressString();
    }

    @Override
    public Object[] getArguments(Object invocationObj) {
        // The cast is unchecked, so anything other than an RpcInvocation throws
        // ClassCastException.
        return ((RpcInvocation) invocationObj).getArguments();
    }

    @Override
    public RpcInvocationProxy createRpcInvocationProxy(Object invocation) {
        return new ApacheRpcInvocationProxy((RpcInvocation) invocation);
    }

    @Override
    public String getRpcName(Object invocationObj) {
        RpcInvocation invocation = (RpcInvocation) invocationObj;
        // Uses the simple interface name, e.g. com.foo.DemoService with method sayHello gives
        // "DemoService:sayHello". The invocation must already have an invoker.
        return invocation.getInvoker().getInterface().getSimpleName() + ":" + invocation.getMethodName();
    }

    @Override
    public void setAttachment(Object invocationObj, String key, String value) {
        ((RpcInvocation) invocationObj).setAttachment(key, value);
    }

    @Override
    public void setAttachment(Object invocationObj, Map<String, String> attachment) {
        RpcInvocation invocation = (RpcInvocation) invocationObj;
        // Entries are copied one by one, so attachments with other keys stay and a repeated key is
        // overwritten by the map's value.
        for (Map.Entry<String, String> entry : attachment.entrySet()) {
            invocation.setAttachment(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Map<String, String> getAttachments(Object invocationObj) {
        Invocation invocation = (Invocation) invocationObj;
        return invocation.getAttachments();
    }

    @Override
    public boolean isRequestAndAsync(Object[] args) {
        // Only an array of exactly three elements whose first is a Channel and second a Request
        // qualifies; a two-element array returns false before any cast.
        if (args.length != 3 || !(args[0] instanceof Channel) || !(args[1] instanceof Request)) {
            return false;
        }
        Object invocationObj = ((Request) args[1]).getData();
        if (!(invocationObj instanceof RpcInvocation)) {
            return false;
        }
        RpcInvocation rpcInvocation = (RpcInvocation) invocationObj;
        // True only for InvokeMode.ASYNC; every other invoke mode gives false.
        return InvokeMode.ASYNC == rpcInvocation.getInvokeMode();
    }

    @Override
    public RecordResult createRecordResult(final RecordData recordData, final Object result) {
        final RecordResult recordResult = new RecordResult();
        // A null result gives an empty RecordResult, while a non-Result gives null after a
        // warning, so callers see two distinct outcomes.
        if (result == null) {
            return recordResult;
        }
        if (!(result instanceof Result)) {
            LOGGER.warn(String.format("recordData id(%s) record fail, result(%s) is no RpcResult",
                    recordData.getId(), result.getClass()));
            return null;
        }

        Result rpcResult = (Result) result;
        // a plain copy: 2.7's own map (AttachmentsAdapter$ObjectToStringMap) is not rebuilt on replay
        recordResult.setAttachments(new HashMap<String, String>(rpcResult.getAttachments()));
        final Throwable serviceException = rpcResult.getException();
        // A service exception is stored in the form produced by recordData.throwableData; no
        // exception stays null.
        recordResult.setException(serviceException == null ? null : recordData.throwableData(serviceException));
        // The value is kept even when an exception is also present.
        recordResult.setResult(rpcResult.getValue());
        return recordResult;
    }

    @Override
    public Object getRequestData(Object request) {
        if (!(request instanceof Request)) {
            return null;
        }
        Request requestObj = (Request) request;
        return requestObj.getData();
    }

    @Override
    public void setFuture(final AsyncContext asyncContext, final Object resultObj, final RecordResult result) {
        // Rebuilds the replayed call's outcome as an AppResponse with the given value and, when
        // present, the recorded exception. This assumes that exception holds a Throwable.
        AppResponse appResponse = new AppResponse();
        appResponse.setValue(resultObj);
        if (result.getException() != null) {
            appResponse.setException((Throwable) result.getException());
        }

        CompletableFuture<AppResponse> completableFuture = new CompletableFuture<AppResponse>();
        // Completing the future before installing it means the caller's later getFuture sees a
        // finished result and never waits.
        completableFuture.complete(appResponse);
        // FutureAdapter wraps the CompletableFuture in the future type that RpcContext hands back
        // to async consumers.
        RpcContext.getContext().setFuture(new FutureAdapter(completableFuture));
    }

    @Override
    public String getAttachmentFromContext(String key) {
        return RpcContext.getContext().getAttachment(key);
    }

    @Override
    public void removeAttachmentFromContext(String key) {
        RpcContext.getContext().removeAttachment(key);
    }

    @Override
    public void setAttachmentToContext(String key, String value) {
        RpcContext.getContext().setAttachment(key, value);
    }

    @Override
    public void changeReferenceConfigForReplay(Object target) {
        if (!(target instanceof ReferenceConfig)) {
            return;
        }
        ReferenceConfig referenceConfig = (ReferenceConfig) target;
        // With check off, the reference can be created even when no provider is reachable at
        // startup.
        referenceConfig.setCheck(false);
    }

    @Override
    public void serviceBeanForEach(final BiConsumer<Object, Class> action, Predicate<Class> filter) {
        // Service beans are taken from the Spring context held by Dubbo's SpringContainer.
        ClassPathXmlApplicationContext classPathXmlApplicationContext = SpringContainer.getContext();
        // One ApplicationConfig is shared by every reference built in this pass.
        ApplicationConfig applicationConfig = createApplicationConfig();
        Map<String, ServiceBean> stringObjectMap = classPathXmlApplicationContext.getBeansOfType(ServiceBean.class);
        for (ServiceBean serviceBean : stringObjectMap.values()) {
            // The filter receives the interface class, and beans it rejects get no reference.
            if (!filter.test(serviceBean.getInterfaceClass())) {
                continue;
            }
            acceptReferenceBean(action, applicationConfig, serviceBean);
        }
    }

    private ApplicationConfig createApplicationConfig() {
        return new ApplicationConfig("PINPIONT-REGRESSION-TEST-URL-CONSUMER");
    }


    private void acceptReferenceBean(final BiConsumer<Object, Class> action, ApplicationConfig applicationConfig,
                                     ServiceConfig serviceBean) {
        // A service with no exported URLs yet is skipped, and no reference is built.
        if (CollectionUtils.isEmpty(serviceBean.getExportedUrls())) {
            return;
        }

        ReferenceBean referenceBean = new ReferenceBean();
        referenceBean.setInterface(serviceBean.getInterface());
        // The first exported URL becomes a direct URL for the reference, bypassing any registry;
        // further URLs, such as those for extra protocols, are ignored.
        referenceBean.setUrl(serviceBean.getExportedUrls().get(0).toString());
        // 3 * 60 * 1000 = 180000 ms, a three-minute call timeout.
        referenceBean.setTimeout(3 * 60 * 1000);
        referenceBean.setApplication(applicationConfig);
        try {
            // getObject builds the proxy; any failure is logged and swallowed, so one bad service
            // does not stop the loop in serviceBeanForEach.
            action.accept(referenceBean.getObject(), serviceBean.getInterfaceClass());
        } catch (Exception e) {
            LOGGER.error("create dubbo api({}) fail", serviceBean.getInterface(), e);
        }
    }

    @Override
    public void consumerServiceBean(final BiConsumer<Object, Class> action, Object target, Predicate<Class> filter) {
        // Single-bean form of serviceBeanForEach: it handles only a ServiceBean target that passes
        // the filter.
        if (!(target instanceof ServiceBean)) {
            return;
        }
        ServiceBean serviceBean = (ServiceBean) target;
        if (!filter.test(serviceBean.getInterfaceClass())) {
            return;
        }
        ApplicationConfig applicationConfig = createApplicationConfig();
        acceptReferenceBean(action, applicationConfig, serviceBean);
    }

    @Override
    public void changeDubboRegistryBefore(Object target, Object config) {
        if (!(target instanceof ServiceBean)) {
            return;
        }
        // For service beans, any ProtocolConfig has its host forced to loopback; other config
        // types are left alone.
        if (config instanceof ProtocolConfig) {
            ((ProtocolConfig) config).setHost("127.0.0.1");
        }
    }

    private RegistryConfig createNoAvailableRegistryConfig() {
        return new RegistryConfig("N/A");
    }

    @Override
    public void changeDubboRegistryAfter(Object target, Object config) {
        if (!(target instanceof ServiceBean)) {
            return;
        }

        ServiceBean serviceBean = (ServiceBean) target;
        // Any registry whose address is not already "N/A" is replaced by the "N/A" registry, so a
        // config that already carries the placeholder is not replaced again.
        if (config instanceof RegistryConfig && !"N/A".equals(((RegistryConfig) config).getAddress())) {
            serviceBean.setRegistry(createNoAvailableRegistryConfig());
        }
    }

    @Override
    public void changeReplayDubboConsumer(Object target, String methodName, Object argument) {
        if (!(target instanceof AbstractReferenceConfig)) {
            return;
        }

        AbstractReferenceConfig abstractReferenceConfig = (AbstractReferenceConfig) target;
        // "AbstractReferenceConfig" (the class's own name) forces both lazy and check. A setter
        // name only reapplies the replay value when the incoming argument differs, and any other
        // name does nothing.
        switch (methodName) {
            case "AbstractReferenceConfig": {
                abstractReferenceConfig.setLazy(true);
                abstractReferenceConfig.setCheck(false);
                break;
            }
            case "setLazy": {
                // Any argument other than the Boolean.TRUE instance, including null or false,
                // forces lazy back to true.
                if (argument != Boolean.TRUE) {
                    abstractReferenceConfig.setLazy(true);
                }
                break;
            }
            case "setCheck": {
                // Any argument other than the Boolean.FALSE instance forces check back to false.
                if (argument != Boolean.FALSE) {
                    abstractReferenceConfig.setCheck(false);
                }
                break;
            }
            default: {

            }
        }
    }

    @Override
    public void changeDubboConsumerRemote(Object target, String methodName, Object argument) {
        if (!(target instanceof ReferenceConfig)) {
            return;
        }

        ReferenceConfig referenceConfig = (ReferenceConfig) target;
        // Same dispatch as changeReplayDubboConsumer, but it points the reference's registry and
        // direct URL at "N/A" so it cannot reach a real endpoint.
        switch (methodName) {
            case "AbstractReferenceConfig": {
                referenceConfig.setRegistry(createNoAvailableRegistryConfig());
                referenceConfig.setUrl("N/A");
                break;
            }
            case "setRegistry": {
                // A non-RegistryConfig argument leaves the reference unchanged.
                if (argument instanceof RegistryConfig) {
                    RegistryConfig registryConfig = (RegistryConfig) argument;
                    if (!"N/A".equals(registryConfig.getAddress())) {
                        referenceConfig.setRegistry(createNoAvailableRegistryConfig());
                    }
                }
                break;
            }
            case "setUrl": {
                // This compares references with the "N/A" literal; any other argument resets the
                // URL to "N/A".
                if (argument != "N/A") {
                    referenceConfig.setUrl("N/A");
                }
                break;
            }
            default: {

            }
        }
    }

}
