/*
 * Extends Dubbo's MockClusterInvoker so calls can be answered from configured mock rules, either
 * instead of the real provider call or after it fails. invoke first tries the test rules, whose
 * items may also be filtered by argument checks, and then the regular rules. An item matches when
 * its interface, version, group and method name agree with the consumer URL and the invocation.
 * The consumer URL read during matching is stored in a field that invoke hands to the nested
 * MockInvoker. MockInvoker builds the answer from the item's operation: a parsed return value, a
 * thrown business exception, or the result of a fallback method called by reflection.
 */
package com.navercorp.pinpoint.plugin.reactive.dubbo3;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.mock.DubboMockItem;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MockRuleConstants;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MseMockRule;
import com.navercorp.pinpoint.bootstrap.microservice.mock.Utils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.utils.ArrayUtils;
import org.apache.dubbo.common.utils.CollectionUtils;
import org.apache.dubbo.common.utils.PojoUtils;
import org.apache.dubbo.common.utils.ReflectUtils;
import org.apache.dubbo.common.utils.StringUtils;
import org.apache.dubbo.registry.integration.RegistryDirectory;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.cluster.Directory;
import org.apache.dubbo.rpc.cluster.directory.StaticDirectory;
import org.apache.dubbo.rpc.cluster.support.wrapper.MockClusterInvoker;
import org.apache.dubbo.rpc.support.RpcUtils;

public class ApacheDubbo3MockInvoker<T> extends MockClusterInvoker<T> {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Its runtime type decides whether mocking applies: static directories are never mocked, and
     * matching casts it to RegistryDirectory.
     */
    private final Directory<T> directory;

    /**
     * Performs the real call when no mock applies, and makes the first attempt for items that are
     * not "force".
     */
    private final Invoker<T> invoker;

    /**
     * Holds the last consumer URL read in matchServiceAndMethodSign. It stays null until a match
     * attempt reaches a RegistryDirectory, and invoke passes its current value to every
     * MockInvoker it builds.
     */
    private URL url;

    /**
     * Checks an item's argument conditions against the invocation; only matchTestRule uses it.
     */
    private Dubbo3RuleChecker dubbo3RuleChecker = new Dubbo3RuleChecker();

    /**
     * Keeps its own references to both arguments because the overrides below delegate to them
     * directly.
     */
    public ApacheDubbo3MockInvoker(Directory<T> directory, Invoker<T> invoker) {
        super(directory, invoker);
        this.directory = directory;
        this.invoker = invoker;
    }

    @Override
    public Class<T> getInterface() {
        return directory.getInterface();
    }

    private boolean checkParameterType(Class<?>[] types, List<String> ruleTypes) {
        return true;
    }

    /**
     * True when the consumer URL's service interface, version and group (each defaulting to an
     * empty string) equal the item's and the method name matches. A static directory never
     * matches. The cast throws for any other non-registry directory, and the callers' catch turns
     * that into no match.
     */
    private boolean matchServiceAndMethodSign(Invocation invocation, DubboMockItem item) {
        if (directory instanceof StaticDirectory) {
            return false;
        }
        url = ((RegistryDirectory)directory).getRegisteredConsumerUrl();
        if (!url.getServiceInterface().equals(item.getServiceName())
                || !url.getParameter("version", "").equals(item.getVersion())
                || !url.getParameter("group", "").equals(item.getGroup())) {
            return false;
        }
        if (!invocation.getMethodName().equals(item.getMethodName()) ||
                !checkParameterType(invocation.getParameterTypes(), item.getParamTypes())) {
            return false;
        }
        return true;
    }

    /**
     * Scans rules in list order and each rule's items in order, and returns the first item whose
     * signature matches. A null rule list gives null, rules without items are skipped, and any
     * error during matching also gives null; invoke treats null as no mock.
     */
    public DubboMockItem matchRule(Invocation invocation, List<MseMockRule> rules) {
        try {
            if (rules == null) {
                return null;
            }
            for (MseMockRule mockRule :rules) {
                if (mockRule.getDubboMockItems() != null) {
                    for (DubboMockItem item : mockRule.getDubboMockItems()) {
                        if (matchServiceAndMethodSign(invocation, item)) {
                            return item;
                        }
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            LOGGER.warn("ApacheDubboMockInvoker matchRule error:{}", t);
            return null;
        }
    }

    /**
     * Same scan as matchRule, except that an item with argument conditions matches only if
     * dubbo3RuleChecker accepts the invocation. An item without conditions matches on its
     * signature alone. For example, if two items target the same method and the first one's
     * argument check fails, the second is returned.
     */
    public DubboMockItem matchTestRule(Invocation invocation, List<MseMockRule> rules) {
        try {
            if (rules == null) {
                return null;
            }
            for (MseMockRule mockRule :rules) {
                if (mockRule.getDubboMockItems() != null) {
                    for (DubboMockItem item : mockRule.getDubboMockItems()) {
                        if (matchServiceAndMethodSign(invocation, item)) {
                            if (CollectionUtils.isEmpty(item.getArgumentMockItems())) {
                                return item;
                            }
                            if (dubbo3RuleChecker.check(invocation, item)) {
                                return item;
                            }
                        }
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            LOGGER.warn("ApacheDubboMockInvoker matchRule error:{}", t);
            return null;
        }
    }

    @Override
    public Result invoke(Invocation invocation) throws RpcException {
        // Degradation bypasses all mocking and calls the wrapped invoker directly.
        if (DegradeCenter.degradeMock()) {
            return invoker.invoke(invocation);
        }
        // Static directories have no registered consumer URL to match against, so they always go
        // to the real call.
        if (directory instanceof StaticDirectory) {
            return invoker.invoke(invocation);
        }
        if (DegradeCenter.degradeMock()) {
            return invoker.invoke(invocation);
        }
        // Test rules are checked first. Only a matched item whose operation is empty,
        // "return+null" or "return+json" answers here; a matched "throw" or "return+callback" test
        // item falls through to the regular rules.
        List<MseMockRule> testMockRules = MockRuleConstants.TEST_MOCK_RULES;
        DubboMockItem testMockItem = matchTestRule(invocation, testMockRules);
        if (testMockItem != null  && (StringUtils.isEmpty(testMockItem.getOper()) || testMockItem.getOper().equals("return+null") ||
                testMockItem.getOper().equals("return+json"))) {
            MockInvoker mockInvoker = new MockInvoker(url, directory.getInterface(), testMockItem);
            return mockInvoker.invoke(invocation);
        }

        List<MseMockRule> rules = MockRuleConstants.MOCK_RULES;

        DubboMockItem item = matchRule(invocation, rules);
        if (item == null) {
            return invoker.invoke(invocation);
        }

        // A "force" item answers without contacting the provider. Any other condition calls the
        // provider first and falls back to the mock when the result carries an exception or the
        // call throws. A null result is returned as is.
        if (item.getExecuteCondition().equals("force")) {
            MockInvoker mockInvoker = new MockInvoker(url, directory.getInterface(), item);
            return mockInvoker.invoke(invocation);
        }
        try {
            Result result = invoker.invoke(invocation);
            if (result == null || !result.hasException()) {
                return result;
            }
            MockInvoker mockInvoker = new MockInvoker(url, directory.getInterface(), item);
            return mockInvoker.invoke(invocation);
        } catch (Exception e) {
            MockInvoker mockInvoker = new MockInvoker(url, directory.getInterface(), item);
            return mockInvoker.invoke(invocation);
        }
    }

    /**
     * Reports the directory's URL, not the consumer URL held in the url field.
     */
    @Override
    public URL getUrl() {
        return directory.getUrl();
    }

    @Override
    public boolean isAvailable() {
        return directory.isAvailable();
    }

    @Override
    public void destroy() {
        // Only the wrapped invoker is destroyed; this method does not touch the directory.
        invoker.destroy();
    }

    /**
     * Answers one invocation from a single mock item without any network call; invoke picks the
     * behaviour from the item's operation string.
     */
    static final class MockInvoker<T> implements Invoker<T> {

        private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

        private final Class<T> type;

        private final URL url;

        private final DubboMockItem item;

        public MockInvoker(URL url, Class<T> type, DubboMockItem item) {
            this.url = url;
            this.type = type;
            this.item = item;
        }

        @Override
        public Class<T> getInterface() {
            return type;
        }

        /**
         * Instantiates the named exception class through a constructor that takes a String,
         * passing the mock message. If the class or constructor is missing, or construction fails,
         * it returns an RpcException naming the class and message instead, so a throw item always
         * yields some Throwable.
         */
        public Throwable getThrowable(String throwableClassName, String mockStr) {
            try {
                Class<?> bizException = ReflectUtils.forName(throwableClassName);
                Constructor<?> constructor;
                constructor = ReflectUtils.findConstructor(bizException, String.class);
                return (Throwable) constructor.newInstance(mockStr);
            } catch (Exception e) {
                LOGGER.error("mock throw error :" + throwableClassName + " argument error:{}.", e);
                return new RpcException("mock throw error :" + throwableClassName + " argument " + mockStr + ".");
            }
        }

        /**
         * Turns the configured text into a value of the invocation's return type. The text is
         * trimmed, and "return+null" yields null. Null text, or a String return type, keeps the
         * text as is. Numeric text goes through Utils.parse, text starting with "{" becomes a Map,
         * text starting with "[" becomes a List, and anything else stays a string.
         * PojoUtils.realize then converts the value to the first return type, using the second as
         * its generic type when present. For example, " {"id":1} " for a bean return type is
         * trimmed, parsed into a Map, then realized into that bean.
         */
        private Object parseMockValue(String oper, String mockValue, Type[] returnTypes) {
            mockValue = mockValue != null ? mockValue.trim() : null;
            Object value = null;
            if ("return+null".equals(oper)) {
                return null;
            }
            if (mockValue == null || (returnTypes != null && returnTypes.length > 0 && returnTypes[0] == String.class)) {
                value = mockValue;
            } else if (StringUtils.isNumeric(mockValue, false)) {
                value = Utils.parse(mockValue, LOGGER);
            } else if (mockValue.startsWith("{")) {
                value = Utils.parseObjectUsingClass(mockValue, Map.class, LOGGER);
            } else if (mockValue.startsWith("[")) {
                value = Utils.parseObjectUsingClass(mockValue, List.class, LOGGER);
            } else {
                value = mockValue;
            }
            if (ArrayUtils.isNotEmpty(returnTypes)) {
                value = PojoUtils.realize(value, (Class<?>) returnTypes[0],
                        returnTypes.length > 1 ? returnTypes[1] : null);
            }
            return value;
        }

        @Override
        public Result invoke(Invocation invocation) throws RpcException {
            // Sets this mock as the invocation's invoker, so anything that reads the invoker from
            // the invocation afterwards gets the mock.
            if (invocation instanceof RpcInvocation) {
                ((RpcInvocation) invocation).setInvoker(this);
            }
            // An empty operation is handled like "return+json". The isEmpty test also runs first,
            // so the equals calls never see a null operation.
            if (StringUtils.isEmpty(item.getOper()) || item.getOper().equals("return+json") || item.getOper().equals("return+null") ) {
                // Return types are read from the invocation, so the mock value takes the called
                // method's declared return type.
                Type[] returnTypes = RpcUtils.getReturnTypes(invocation);

                Object value = parseMockValue(item.getOper(), item.getValue(), returnTypes);

                // A completed result with no exception: get returns itself and recreate returns
                // the value. Attachments read as null and writes to them are ignored.
                // whenCompleteWithContext never calls its callback, and thenApply returns null.
                return new Result() {
                    @Override
                    public Object getValue() {
                        return value;
                    }

                    @Override
                    public void setValue(Object value) {
                    }

                    @Override
                    public Throwable getException() {
                        return null;
                    }

                    @Override
                    public void setException(Throwable t) {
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
                    public Map<String, String> getAttachments() {
                        return null;
                    }

                    @Override
                    public Map<String, Object> getObjectAttachments() {
                        return null;
                    }

                    @Override
                    public void addAttachments(Map<String, String> map) {
                    }

                    @Override
                    public void addObjectAttachments(Map<String, Object> map) {
                    }

                    @Override
                    public void setAttachments(Map<String, String> map) {
                    }

                    @Override
                    public void setObjectAttachments(Map<String, Object> map) {
                    }

                    @Override
                    public String getAttachment(String key) {
                        return null;
                    }

                    @Override
                    public Object getObjectAttachment(String key) {
                        return null;
                    }

                    @Override
                    public String getAttachment(String key, String defaultValue) {
                        return null;
                    }

                    @Override
                    public Object getObjectAttachment(String key, Object defaultValue) {
                        return null;
                    }

                    @Override
                    public void setAttachment(String key, String value) {
                    }

                    @Override
                    public void setAttachment(String key, Object value) {
                    }

                    @Override
                    public void setObjectAttachment(String key, Object value) {
                    }

                    @Override
                    public Result whenCompleteWithContext(BiConsumer<Result, Throwable> fn) {
                        return this;
                    }

                    @Override
                    public <U> CompletableFuture<U> thenApply(Function<Result, ? extends U> fn) {
                        return null;
                    }

                    @Override
                    public Result get() throws InterruptedException, ExecutionException {
                        return this;
                    }

                    @Override
                    public Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                        return this;
                    }
                };
            } else if (item.getOper().equals("throw")) {
                // Wraps the built exception in a business-type RpcException.
                throw new RpcException(RpcException.BIZ_EXCEPTION, getThrowable(item.getExceptionClassName(), item.getExceptionMessage()));
            } else if ("return+callback".equals(item.getOper())) {
                //获取原调用的相关字段信息
                Class<?>[] argTypes = invocation.getParameterTypes();
                Object[] argValues = invocation.getArguments();

                String clazzName = item.getClazzName();
                // Utils.parseMethod reduces degradeServiceName to a method name. A missing class
                // name or method name rejects the call with a business RpcException that carries
                // no cause.
                String serviceName = Utils.parseMethod(item.getDegradeServiceName());
                if (clazzName == null || serviceName == null) {
                    throw new RpcException(RpcException.BIZ_EXCEPTION);
                } else {
                    try {
                        // The class is resolved through the thread's context class loader, and so
                        // is the method, looked up by the original parameter types.
                        Class<?> clazz = ClassLoadUtils.loadClass(Thread.currentThread().getContextClassLoader(), clazzName);
                        Method declaredMethod = ClassLoadUtils.getMethod(Thread.currentThread().getContextClassLoader(), clazzName, serviceName, argTypes);

                        Constructor<?>[] constructors = clazz.getDeclaredConstructors();
                        if (constructors.length == 0) {
                            // This RpcException is caught by the catch below and rethrown wrapped
                            // in another business RpcException.
                            throw new RpcException(RpcException.BIZ_EXCEPTION);
                        }
                        //获取无参构造函数,并以此创建对象
                        Constructor<?> defaultCons = Utils.getDefaultConstructor(constructors);

                        defaultCons.setAccessible(true);
                        // Empty argument arrays become null before the reflective call;
                        // Method.invoke treats a null argument array as no arguments.
                        if (argTypes.length == 0) {
                            argTypes = null;
                        }
                        declaredMethod.setAccessible(true);
                        Object instance = defaultCons.newInstance();
                        if (argValues.length == 0) {
                            argValues = null;
                        }
                        // Each call runs the fallback on a fresh instance with the caller's
                        // arguments. An exception thrown by the fallback reaches the catch below
                        // as an InvocationTargetException.
                        Object value = declaredMethod.invoke(instance, argValues);

                        // Same fixed-result shape as the return branch, holding the fallback's
                        // return value.
                        return new Result() {
                            @Override
                            public Object getValue() {
                                return value;
                            }

                            @Override
                            public void setValue(Object value) {
                            }

                            @Override
                            public Throwable getException() {
                                return null;
                            }

                            @Override
                            public void setException(Throwable t) {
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
                            public Map<String, String> getAttachments() {
                                return null;
                            }

                            @Override
                            public Map<String, Object> getObjectAttachments() {
                                return null;
                            }

                            @Override
                            public void addAttachments(Map<String, String> map) {
                            }

                            @Override
                            public void addObjectAttachments(Map<String, Object> map) {
                            }

                            @Override
                            public void setAttachments(Map<String, String> map) {
                            }

                            @Override
                            public void setObjectAttachments(Map<String, Object> map) {
                            }

                            @Override
                            public String getAttachment(String key) {
                                return null;
                            }

                            @Override
                            public Object getObjectAttachment(String key) {
                                return null;
                            }

                            @Override
                            public String getAttachment(String key, String defaultValue) {
                                return null;
                            }

                            @Override
                            public Object getObjectAttachment(String key, Object defaultValue) {
                                return null;
                            }

                            @Override
                            public void setAttachment(String key, String value) {
                            }

                            @Override
                            public void setAttachment(String key, Object value) {
                            }

                            @Override
                            public void setObjectAttachment(String key, Object value) {
                            }

                            @Override
                            public Result whenCompleteWithContext(BiConsumer<Result, Throwable> fn) {
                                return this;
                            }

                            @Override
                            public <U> CompletableFuture<U> thenApply(Function<Result, ? extends U> fn) {
                                return null;
                            }

                            @Override
                            public Result get() throws InterruptedException, ExecutionException {
                                return this;
                            }

                            @Override
                            public Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                                return this;
                            }
                        };
                    } catch (Exception e) {
                        // Logs the class name and arguments, then rejects the call as a business
                        // exception that carries the cause.
                        LOGGER.error("Failed to invoke callback exception with clazzname:{},argTypes={},argValues={}",
                                new Object[]{clazzName, argTypes, argValues, e});
                        throw new RpcException(RpcException.BIZ_EXCEPTION, e);
                    }
                }
            }
            // Only an unrecognised operation reaches here; it produces a null result.
            return null;
        }

        @Override
        public URL getUrl() {
            return url;
        }

        @Override
        public boolean isAvailable() {
            // Always reports available, since producing a mock answer needs no provider.
            return true;
        }

        @Override
        public void destroy() {
            //do nothing
        }
    }
}
