/*
 * Wraps one Feign client method handler so that calls can be answered from mock rules instead of
 * the remote service. The constructor reads the method's Spring request mapping once, recording
 * its GET/POST flags and path. invoke first tries the test rules in
 * MockRuleConstants.TEST_MOCK_RULES, matched against the request built from the actual call
 * arguments, then the regular rules in MOCK_RULES, matched against the recorded verb, path and
 * service name. A matched rule returns a value parsed from its text, throws, or calls a fallback
 * method loaded by class name. When the degrade switch is on or no rule applies, the wrapped
 * handler runs unchanged.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock.wrappers;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MockRuleConstants;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MockUtil;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MseMockRule;
import com.navercorp.pinpoint.bootstrap.microservice.mock.SpringCloudMockItem;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.micro.service.mock.HttpRuleChecker;
import com.navercorp.pinpoint.plugin.micro.service.mock.Utils;

import feign.InvocationHandlerFactory;
import feign.RequestTemplate;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public class FeignMethodHandlerWrapper implements InvocationHandlerFactory.MethodHandler {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    private final InvocationHandlerFactory.MethodHandler delegate;
    private final Method method;
    private final String path;
    /**
     * Set only in the constructor; a mapping that lists only other verbs such as PUT or DELETE
     * leaves both flags false, so such a method can match a regular rule only through the "all"
     * method.
     */
    private boolean isGet = false;
    private boolean isPost  =false;
    private final String serviceName;

    /**
     * Used only by matchTestRule, for items that are not matched by plain method and path
     * equality.
     */
    private HttpRuleChecker httpRuleChecker = new HttpRuleChecker();

    public FeignMethodHandlerWrapper(Method method, InvocationHandlerFactory.MethodHandler delegate,
                                     String serviceName) {
        this.method = method;
        this.delegate = delegate;
        this.serviceName = serviceName;
        Annotation annotation = null;
        // The loop accepts @RequestMapping itself or any annotation carrying it as a
        // meta-annotation, such as @GetMapping, and stops at the first one found.
        for (Annotation ann:method.getAnnotations()) {
            if (RequestMapping.class.isInstance(ann) || ann.annotationType().isAnnotationPresent(RequestMapping.class)) {
                annotation = ann;
                break;
            }
        }
        if(annotation != null) {
            // Spring's merged lookup folds a composed annotation's attributes into one
            // RequestMapping, so @PostMapping("/a") yields method POST and value "/a".
            RequestMapping methodMapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
            RequestMethod[] methods = methodMapping.method();
            // A mapping with no declared verb is treated as GET only.
            if (methods.length == 0) {
                isGet = true;
            }else {
                for (RequestMethod m : methods) {
                    if(m.name().toLowerCase().equals("get")) {
                        isGet = true;
                    }
                    else if(m.name().toLowerCase().equals("post")) {
                        isPost = true;
                    }
                }
            }
            String[] values = methodMapping.value();
            // Only the first path value is kept; an empty string becomes null, which isMatch never
            // matches.
            String pathValue = values.length > 0 ? values[0] : null;
            if(pathValue != null && pathValue.isEmpty()) pathValue = null;
            // Normalizes a relative path, e.g. "users/{id}" becomes "/users/{id}", so it can equal
            // the rule's path string exactly.
            if(pathValue != null && !pathValue.startsWith("/")) {
                pathValue = "/" + pathValue;
            }
            this.path = pathValue;
        }
        else {
            // With a null path, no regular rule can match this method, so invoke always reaches
            // the real call or a test rule.
            LOGGER.error("want to get path of method " + method.getName() + ", but failed");
            this.path = null;
        }
    }

    /**
     * Matches the annotation's path template as written, e.g. "/users/{id}", not the expanded URL.
     * The verb must agree with a recorded flag or the item's method must be "all". The item's
     * service name must equal the one passed to the constructor.
     */
    private boolean isMatch(SpringCloudMockItem item) {
        if ((isGet && item.getMethod().equalsIgnoreCase("get")
                || (isPost && item.getMethod().equalsIgnoreCase("post"))
                || item.getMethod().equalsIgnoreCase("all"))
                && item.getPath() != null && path != null
                && path.equals(item.getPath())
                && item.getServiceName() != null
                && item.getServiceName().equals(serviceName)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first matching item, scanning rules and then their items in list order, so
     * earlier rules take precedence.
     */
    private SpringCloudMockItem matchRule(List<MseMockRule> rules) {
        try {
            for (MseMockRule rule : rules) {
                if(rule.getScMockItems() == null)
                    continue;
                for (SpringCloudMockItem item : rule.getScMockItems()) {
                    if (isMatch(item)) {
                        return item;
                    }
                }
            }
            return null;
        }
        catch (Throwable t) {
            // Any failure while matching, including a null rule list, is logged and read as "no
            // rule", so invoke makes the real call.
            LOGGER.error("parse match rule error ",t);
            return null;
        }
    }

    /**
     * Unlike matchRule, this matches the concrete request Feign would send, with expanded path,
     * headers, query parameters and body, against the test rules.
     */
    private SpringCloudMockItem matchTestRule(Object[] argv, List<MseMockRule> rules) {
        try {
            if (CollectionUtils.isEmpty(rules)) {
                return null;
            }

            // Reads the delegate's private buildTemplateFromArgs field by reflection; if the
            // delegate class lacks it, the resulting exception is caught below and no test rule
            // applies.
            Field field = ClassLoadUtils.findField(delegate.getClass(), "buildTemplateFromArgs");
            field.setAccessible(true);
            Object buildTemplateFromArgs = ClassLoadUtils.getField(field, delegate);
            // RequestTemplate.Factory.create is resolved through the thread's context class loader
            // and invoked on that field value with the call's argument array wrapped as a single
            // parameter.
            Method create = ClassLoadUtils.getMethod(Thread.currentThread().getContextClassLoader(), "feign.RequestTemplate$Factory", "create", new Class[]{Object[].class});
            create.setAccessible(true);

            RequestTemplate requestTemplate = (RequestTemplate) ClassLoadUtils.invokeMethod(create, buildTemplateFromArgs, new Object[]{argv});
            // The query string is cut off before comparing paths, e.g. "/users/42?x=1" becomes
            // "/users/42".
            String path = StringUtils.split(requestTemplate.url(), "?")[0];
            String method = requestTemplate.method();
            String bodyContent = "";
            if (requestTemplate.body() != null) {
                // Decoded with the platform default charset; a request without a body is checked
                // with an empty string.
                bodyContent = new String(requestTemplate.body());
            }

            Map<String, List<String>> httpHeaders = MockUtil.convert(requestTemplate.headers());
            Map<String, List<String>> queryParams = MockUtil.convert(requestTemplate.queries());

            for (MseMockRule rule : rules) {
                if(rule.getScMockItems() == null) {
                    continue;
                }
                for (SpringCloudMockItem item : rule.getScMockItems()) {
                    // A verb-and-path match alone is enough only when the item has no argument
                    // mock items; otherwise the decision passes to httpRuleChecker, which also
                    // sees headers, query parameters and body.
                    if ((StringUtils.equalsIgnoreCase(method, "get") && StringUtils.equalsIgnoreCase(item.getMethod(), "get")
                                || StringUtils.equalsIgnoreCase(method, "post") && StringUtils.equalsIgnoreCase(item.getMethod(), "post")
                                || StringUtils.equalsIgnoreCase(method, "put") && StringUtils.equalsIgnoreCase(item.getMethod(), "put")
                                || StringUtils.equalsIgnoreCase(method, "delete") && StringUtils.equalsIgnoreCase(item.getMethod(), "delete")
                                || StringUtils.equalsIgnoreCase("all", item.getMethod()))
                            && StringUtils.isNotEmpty(item.getPath()) && StringUtils.equals(path, item.getPath())
                            && CollectionUtils.isEmpty(item.getArgumentMockItems())
                    ) {
                        return item;
                    }
                    if(httpRuleChecker.check(path, httpHeaders, queryParams, bodyContent, item)) {
                        return item;
                    }
                }
            }
            return null;

        } catch (Throwable e) {
            // Errors are logged and mean "no test rule", so invoke goes on to the regular rules.
            LOGGER.error("Feign Method Handler Mock error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Turns the item's text into a value for this method's generic return type.
     */
    private Object getReturnObject(SpringCloudMockItem item){
        Type returnType = this.method.getGenericReturnType();
        Object value = null;
        // A "return+null" item yields null without reading the item's value at all.
        if("return+null".equals(item.getOper())){
            return null;
        }

        String mockValue = item.getValue().trim();

        // A String return type gets the trimmed text as is; numeric text is parsed by Utils.parse;
        // anything else is parsed against the full generic type, e.g. a List of some bean type.
        if (returnType != null && returnType == String.class)
            value = mockValue;
        else if(StringUtils.isNumeric(mockValue, false))
            value = Utils.parse(mockValue, LOGGER);
        else{
            value = Utils.parseObjectUsingType(mockValue, returnType, LOGGER);
        }
        return value;
    }


    @Override
    public Object invoke(Object[] argv) throws Throwable {

        // The degrade switch bypasses all mock handling, test rules included.
        if (DegradeCenter.degradeMock()) {
            return this.delegate.invoke(argv);
        }
        List<MseMockRule> testMockRules = MockRuleConstants.TEST_MOCK_RULES;
        SpringCloudMockItem testMockItem = matchTestRule(argv, testMockRules);
        // Test rules win over regular rules; an item whose operation is neither a return nor
        // "throw" falls through to the regular rules.
        if(testMockItem != null){
            if (StringUtils.equals(testMockItem.getOper(), "return+null") || StringUtils.equals(testMockItem.getOper(), "return+json")
                    || StringUtils.isEmpty(testMockItem.getOper())) {
                return getReturnObject(testMockItem);
            }
            else if (testMockItem.getOper().equals("throw")) {
                // Test rules always throw IOException with the item's message, whatever exception
                // class the item names.
                throw new IOException(testMockItem.getExceptionMessage());
            }
        }

        List<MseMockRule> rules = MockRuleConstants.MOCK_RULES;

        // Regular rules are matched on the method's recorded mapping only, not on the call
        // arguments.
        SpringCloudMockItem item =  matchRule(rules);
        if(item == null){
            return this.delegate.invoke(argv);
        } else if (!item.getExecuteCondition().equals("force")) {

            // Without the "force" condition the mock is a fallback: the real call runs first and
            // the item acts only if it throws an Exception; an Error propagates untouched.
            try {
                return this.delegate.invoke(argv);
            } catch (Exception e) {

                if(item.getOper().equals("return+null") || item.getOper().equals("return+json"))
                    return getReturnObject(item);
                else if (item.getOper().equals("throw")) {
                    // Utils.getException builds the exception from the item's class name and
                    // message, replacing the original failure.
                    throw Utils.getException(item.getExceptionClassName(), item.getExceptionMessage());
                }
                else if("return+callback".equals(item.getOper())){
                    // The callback class is named by the item, and the method name comes from
                    // Utils.parseMethod applied to the degrade service name.
                    String clazzName = item.getClazzName();
                    String serviceName = Utils.parseMethod(item.getDegradeServiceName());
                    if (clazzName != null && serviceName != null) {
                        Class<?>[] argTypes = null;
                        try {
                            // The callback method is looked up with the same parameter types as
                            // the Feign interface method, so its signature must mirror it exactly.
                            argTypes = method.getParameterTypes();
                            Class<?> clazz = ClassLoadUtils.loadClass(Thread.currentThread().getContextClassLoader(), clazzName);
                            final Method declaredMethod = ClassLoadUtils.getMethod(Thread.currentThread().getContextClassLoader(), clazzName, serviceName, argTypes);
                            if (declaredMethod == null) {
                                throw new RuntimeException("class " + clazz + "no such method" + serviceName + "parameterTypes: " + argTypes);
                            }
                            final Constructor<?>[] constructors = clazz.getDeclaredConstructors();
                            if (constructors.length == 0) {
                                throw new RuntimeException("Failed to invoke callback");
                            }

                            // The instance is created through Utils.getDefaultConstructor, which
                            // picks from the declared constructors and is made accessible so
                            // non-public constructors can be used.
                            final Constructor<?> defaultCons = Utils.getDefaultConstructor(constructors);
                            defaultCons.setAccessible(true);

                            if (argTypes == null || argTypes.length == 0) {
                                argTypes = null;
                            }
                            declaredMethod.setAccessible(true);
                            Object instance = defaultCons.newInstance();
                            // Passing null to Method.invoke is equivalent to passing no arguments,
                            // which matches a no-argument callback.
                            if (argv.length == 0) {
                                argv = null;
                            }
                            return declaredMethod.invoke(instance, argv);
                        } catch (Exception ex) {
                            // Every failure to resolve, construct or invoke the callback is logged
                            // and rethrown wrapped in a RuntimeException, hiding the original
                            // remote failure.
                            LOGGER.error("Invoke callback exception with clazzname:{},argTypes={},argValues={}", new Object[]{clazzName, argTypes, argv, ex});
                            throw new RuntimeException(ex);
                        }
                    }else{
                        // A callback item missing a class or method name makes the failed call
                        // return null.
                        return null;
                    }
                }
                // Any other operation leaves the original exception as the caller's result.
                throw e;
            }
        }
        else {

            // With "force" the remote service is never called for these operations; the item alone
            // decides the result.
            if (item.getOper().equals("return+json") || item.getOper().equals("return+null")) {
                return getReturnObject(item);
            }
            else if (item.getOper().equals("throw")) {
                throw Utils.getException(item.getExceptionClassName(), item.getExceptionMessage());
            }
            else if ("return+callback".equals(item.getOper())) {
                String clazzName = item.getClazzName();
                String serviceName = Utils.parseMethod(item.getDegradeServiceName());
                if (clazzName != null && serviceName != null) {
                    Class<?>[] argTypes = null;
                    try {
                        argTypes = method.getParameterTypes();
                        Class<?> clazz = ClassLoadUtils.loadClass(Thread.currentThread().getContextClassLoader(), clazzName);
                        final Method declaredMethod = ClassLoadUtils.getMethod(Thread.currentThread().getContextClassLoader(), clazzName, serviceName, argTypes);
                        if (declaredMethod == null) {
                            throw new RuntimeException("class " + clazz + "no such method" + serviceName + "parameterTypes: " + argTypes);
                        }
                        final Constructor<?>[] constructors = clazz.getDeclaredConstructors();
                        if (constructors.length == 0) {
                            throw new RuntimeException("Failed to invoke callback");
                        }

                        final Constructor<?> defaultCons = Utils.getDefaultConstructor(constructors);
                        defaultCons.setAccessible(true);

                        if (argTypes == null || argTypes.length == 0) {
                            argTypes = null;
                        }
                        declaredMethod.setAccessible(true);
                        Object instance = defaultCons.newInstance();
                        if (argv.length == 0) {
                            argv = null;
                        }
                        return declaredMethod.invoke(instance, argv);
                    } catch (Exception ex) {
                        LOGGER.error("Invoke callback exception with clazzname:{},argTypes={},argValues={}", new Object[]{clazzName, argTypes, argv, ex});
                        throw new RuntimeException(ex);
                    }
                }else{
                    return null;
                }
            }
        }

        // no mock operation applied: fall back to the real call
        return this.delegate.invoke(argv);
    }
}
