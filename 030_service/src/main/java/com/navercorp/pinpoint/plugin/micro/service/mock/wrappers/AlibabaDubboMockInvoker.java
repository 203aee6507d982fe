/*
 * Wraps a Dubbo cluster invoker so that a service call can be answered from configured mock rules,
 * either instead of the real provider call or after it fails. invoke reads the global degrade
 * switch first, then the test rules, then the regular rules. Each rule list is searched by
 * matching the directory URL's service interface, version and group, plus the method name, against
 * rule items. A matched item goes to a freshly built MockInvoker, which may sleep and then returns
 * a parsed value, throws a configured exception or runs a callback class. Both rule lists are read
 * from static fields of MockRuleConstants on every call, so any change there applies to the next
 * invocation.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock.wrappers;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.ReflectUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.cluster.Directory;
import com.alibaba.dubbo.rpc.support.RpcUtils;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.mock.DubboMockItem;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MockRuleConstants;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MseMockRule;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.plugin.micro.service.mock.Constants;
import com.navercorp.pinpoint.plugin.micro.service.mock.DubboRuleChecker;
import com.navercorp.pinpoint.plugin.micro.service.mock.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Interface type, URL and availability come from the directory, while real calls and destroy go to
 * the wrapped invoker.
 */
public class AlibabaDubboMockInvoker<T> implements Invoker<T> {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    private final Directory<T> directory;
    private final Invoker<T> invoker;
    /**
     * Evaluates the argument conditions of test-rule items; only matchTestRule calls it.
     */
    private DubboRuleChecker dubboRuleChecker = new DubboRuleChecker();

    public AlibabaDubboMockInvoker(Directory<T> directory, Invoker<T> invoker) {
        this.directory = directory;
        this.invoker = invoker;
    }

    public Class<T> getInterface() {
        return this.directory.getInterface();
    }

    /**
     * Returns true for any input, so parameter types never narrow a match and only the method name
     * decides it.
     */
    private boolean checkParameterType(Class<?>[] types, List<String> ruleTypes) {
        return true;
    }

    /**
     * All four checks use exact String equality. A URL with no version or group parameter reads as
     * "", so such a provider matches only items whose version or group is also ""; an item holding
     * null there never matches.
     */
    private boolean matchServiceAndMethodSign(Invocation invocation, DubboMockItem item) {
        URL url = this.directory.getUrl();
        if (url.getServiceInterface().equals(item.getServiceName()) && url.getParameter("version", "").equals(item.getVersion()) && url.getParameter("group", "").equals(item.getGroup())) {
            return invocation.getMethodName().equals(item.getMethodName()) && this.checkParameterType(invocation.getParameterTypes(), item.getParamTypes());
        } else {
            return false;
        }
    }

    /**
     * Walks the rules in list order and their items in order, and returns the first item whose
     * service and method match; rules with a null item list are skipped. A null list, no match or
     * any thrown error gives null, and invoke then calls the real provider.
     */
    public DubboMockItem matchRule(Invocation invocation, List<MseMockRule> rules) {
        try {
            if (rules == null) {
                return null;
            } else {
                Iterator ruleIterator = rules.iterator();

                while (true) {
                    MseMockRule mockRule;
                    do {
                        if (!ruleIterator.hasNext()) {
                            return null;
                        }

                        mockRule = (MseMockRule) ruleIterator.next();
                    } while (mockRule.getDubboMockItems() == null);

                    Iterator itemIterator = mockRule.getDubboMockItems().iterator();

                    while (itemIterator.hasNext()) {
                        DubboMockItem item = (DubboMockItem) itemIterator.next();
                        if (this.matchServiceAndMethodSign(invocation, item)) {
                            return item;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            this.LOGGER.error("parse match rule error ", t);
            return null;
        }
    }


    /**
     * Walks the rules the same way as matchRule. An item with argument conditions matches only
     * when dubboRuleChecker.check accepts the call, while an item without conditions matches on
     * service and method alone. Example: the first item's condition fails and the second item has
     * no conditions, so the second item is returned. An empty or null list returns null at once.
     */
    public DubboMockItem matchTestRule(Invocation invocation, List<MseMockRule> rules) {
        try {
            if (CollectionUtils.isEmpty(rules)) {
                return null;
            } else {
                Iterator ruleIterator = rules.iterator();

                while (true) {
                    MseMockRule mockRule;
                    do {
                        if (!ruleIterator.hasNext()) {
                            return null;
                        }

                        mockRule = (MseMockRule) ruleIterator.next();
                    } while (mockRule.getDubboMockItems() == null);

                    Iterator itemIterator = mockRule.getDubboMockItems().iterator();

                    while (itemIterator.hasNext()) {
                        DubboMockItem item = (DubboMockItem) itemIterator.next();
                        if (!this.matchServiceAndMethodSign(invocation, item)) {
                            continue;
                        }

                        if (CollectionUtils.isEmpty(item.getArgumentMockItems())) {
                            return item;
                        }

                        if (this.dubboRuleChecker.check(invocation, item)) {
                            return item;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            this.LOGGER.warn("ApacheDubboMockInvoker matchRule error:{}", t);
            return null;
        }
    }

    /**
     * With the degrade switch on, the real invoker is always used. Otherwise a test match whose
     * oper is return+null or return+json is mocked at once, and a test match with any other oper
     * falls through to the regular rules. A regular match with executeCondition "force" is mocked
     * without calling the provider. Any other regular match calls the provider first and mocks
     * only when the result carries an exception or the call throws.
     */
    public Result invoke(Invocation invocation) throws RpcException {
        if (DegradeCenter.degradeMock()) {
            return this.invoker.invoke(invocation);
        } else {

            List<MseMockRule> testMockRules = MockRuleConstants.TEST_MOCK_RULES;
            DubboMockItem testMockItem = this.matchTestRule(invocation, testMockRules);
            if (testMockItem != null && (testMockItem.getOper().equals("return+null") || testMockItem.getOper().equals("return+json"))) {
                AlibabaDubboMockInvoker.MockInvoker mockInvoker = new AlibabaDubboMockInvoker.MockInvoker(this.directory.getUrl(), this.directory.getInterface(), testMockItem);
                return mockInvoker.invoke(invocation);
            } else {
                List<MseMockRule> rules = MockRuleConstants.MOCK_RULES;
                DubboMockItem item = this.matchRule(invocation, rules);
                if (item == null) {
                    return this.invoker.invoke(invocation);
                } else if (item.getExecuteCondition().equals("force")) {
                    AlibabaDubboMockInvoker.MockInvoker mockInvoker = new AlibabaDubboMockInvoker.MockInvoker(this.directory.getUrl(), this.directory.getInterface(), item);
                    return mockInvoker.invoke(invocation);
                } else {
                    try {
                        Result result = this.invoker.invoke(invocation);
                        if (result != null && result.hasException()) {
                            AlibabaDubboMockInvoker.MockInvoker mockInvoker = new AlibabaDubboMockInvoker.MockInvoker(this.directory.getUrl(), this.directory.getInterface(), item);
                            return mockInvoker.invoke(invocation);
                        } else {
                            return result;
                        }
                    } catch (Exception e) {
                        AlibabaDubboMockInvoker.MockInvoker mockInvoker = new AlibabaDubboMockInvoker.MockInvoker(this.directory.getUrl(), this.directory.getInterface(), item);
                        return mockInvoker.invoke(invocation);
                    }
                }
            }
        }
    }

    public URL getUrl() {
        return this.directory.getUrl();
    }

    public boolean isAvailable() {
        return this.directory.isAvailable();
    }

    /**
     * Only the wrapped invoker is destroyed; the directory is not touched here.
     */
    public void destroy() {
        this.invoker.destroy();
    }


    /**
     * Answers one call from a single mock item without a provider call. A new instance is built
     * for each mocked call and holds only its constructor arguments.
     */
    static final class MockInvoker<T> implements Invoker<T> {
        private final PLogger LOGGER = PLoggerFactory.getLogger(MockInvoker.class);
        private final Class<T> type;
        private final URL url;
        private final DubboMockItem item;

        public MockInvoker(URL url, Class<T> type, DubboMockItem item) {
            this.url = url;
            this.type = type;
            this.item = item;
        }

        public Class<T> getInterface() {
            return this.type;
        }

        /**
         * Loads the named class and builds it through a constructor taking one String, passing the
         * configured message. If anything fails (unknown class, no such constructor, constructor
         * throwing), the error is logged and an RpcException naming the class is returned, with
         * the failure as its cause, so the throw branch always has something to throw.
         */
        public Throwable getThrowable(String throwableClassName, String mockStr) {
            try {
                Class<?> bizException = ReflectUtils.forName(throwableClassName);
                Constructor<?> constructor = ReflectUtils.findConstructor(bizException, String.class);
                return (Throwable) constructor.newInstance(mockStr);
            } catch (Exception e) {
                this.LOGGER.error("mock throw error :" + throwableClassName + " argument error.", e);
                return new RpcException("mock throw error :" + throwableClassName + " argument error.", e);
            }
        }

        /**
         * The mock value must be non-null except for return+null, which exits before any trimming
         * or conversion. With a String return type the trimmed text is kept as is: " 42 " becomes
         * "42".
         */
        private Object parseMockValue(String oper, String mockValue, Type[] returnTypes) {
            Object value = null;
            boolean primitiveOrString = false;
            if ("return+null".equals(oper)) {
                return null;
            }
            mockValue = mockValue.trim();
            // RpcUtils.getReturnTypes gives the return class first and the generic type second. A
            // String return keeps the text as it is and skips all JSON handling.
            if (returnTypes != null && returnTypes.length > 0 && returnTypes[0] == String.class) {
                value = mockValue;
                primitiveOrString = true;
            } else if (StringUtils.isNumeric(mockValue)) {
                value = Utils.parse(mockValue, this.LOGGER);
                primitiveOrString = true;
            } else if (mockValue.startsWith("{")) {
                value = Utils.parseObjectUsingClass(mockValue, Map.class, this.LOGGER);
            } else if (mockValue.startsWith("[")) {
                value = Utils.parseObjectUsingClass(mockValue, List.class, this.LOGGER);
            } else {
                value = mockValue;
            }

            // For any other value with known return types, the Map, List or text found above is
            // dropped, and the trimmed text is parsed again against the generic type when there is
            // one, else the return class. For example, a List<User> method reads "[...]" as
            // List<User>, not as a raw List.
            if (!primitiveOrString && returnTypes != null && returnTypes.length > 0) {
                value = Utils.parseObjectUsingType(mockValue, returnTypes.length > 1 ? returnTypes[1] : returnTypes[0], this.LOGGER);
            }

            return value;
        }

        /**
         * Registers itself as the invocation's invoker before answering, so later code that asks
         * the invocation for its invoker gets this mock.
         */
        public Result invoke(Invocation invocation) throws RpcException {
            if (invocation instanceof RpcInvocation) {
                ((RpcInvocation) invocation).setInvoker(this);
            }

            if (this.item.getOper().equals("return+json") || this.item.getOper().equals("return+null")) {
                // Sleeps only when the delay is strictly above the lower limit and no more than
                // the upper limit; any other delay returns at once.
                if (this.item.getTimeout() > Constants.TIMEOUT_LOWER_LIMIT && this.item.getTimeout() <= Constants.TIMEOUT_UPPER_LIMIT) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(this.item.getTimeout());
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and still returns the mock value instead of
                        // failing the call.
                        Thread.currentThread().interrupt();
                    }
                }

                Type[] returnTypes = RpcUtils.getReturnTypes(invocation);
                Object value = this.parseMockValue(this.item.getOper(), this.item.getValue(), returnTypes);
                return new RpcResult(value);
            } else if (this.item.getOper().equals("throw")) {
                // The built exception becomes the cause of an RpcException with code 3. It is
                // thrown rather than put into a result, so it reaches the caller directly.
                throw new RpcException(3, this.getThrowable(this.item.getExceptionClassName(), this.item.getExceptionMessage()));
            } else if ("return+callback".equals(this.item.getOper())) {
                Class<?>[] argTypes = invocation.getParameterTypes();
                Object[] argValues = invocation.getArguments();
                String clazzName = this.item.getClazzName();
                // The callback method name is taken from the item's degrade service name by
                // Utils.parseMethod. If either the name or the class name is null, the call ends
                // in a bare RpcException.
                String serviceName = Utils.parseMethod(this.item.getDegradeServiceName());
                if (clazzName != null && serviceName != null) {
                    try {
                        Class<?> clazz = ClassLoadUtils.loadClass(Thread.currentThread().getContextClassLoader(), clazzName);
                        // The method is looked up with the invoked method's own parameter types,
                        // so the callback must declare the same signature.
                        Method declaredMethod = ClassLoadUtils.getMethod(Thread.currentThread().getContextClassLoader(), clazzName, serviceName, argTypes);
                        Constructor<?>[] constructors = clazz.getDeclaredConstructors();
                        if (constructors.length == 0) {
                            throw new RpcException(3);
                        }

                        Constructor<?> defaultCons = Utils.getDefaultConstructor(constructors);
                        defaultCons.setAccessible(true);
                        // The empty arrays are swapped for null only after the method lookup;
                        // Method.invoke treats a null argument array as no arguments.
                        if (argTypes.length == 0) {
                            argTypes = null;
                        }

                        declaredMethod.setAccessible(true);
                        Object instance = defaultCons.newInstance();
                        if (argValues.length == 0) {
                            argValues = null;
                        }

                        Object result = declaredMethod.invoke(instance, argValues);
                        return new RpcResult(result);
                    } catch (Exception e) {
                        // Reflection failures, including exceptions thrown inside the callback
                        // (wrapped by Method.invoke), are logged and rethrown as an RpcException
                        // carrying the cause.
                        this.LOGGER.error("Failed to invoke callback exception with clazzname:{},argTypes={},argValues={}", new Object[]{clazzName, argTypes, argValues, e});
                        throw new RpcException(3, e);
                    }
                } else {
                    throw new RpcException(3);
                }
            } else {
                // An oper not recognised above answers with a null value.
                return new RpcResult((Object) null);
            }
        }

        public URL getUrl() {
            return this.url;
        }

        /**
         * Always reports available, and destroy does nothing, because only the URL, type and item
         * are held.
         */
        public boolean isAvailable() {
            return true;
        }

        public void destroy() {
        }
    }
}
