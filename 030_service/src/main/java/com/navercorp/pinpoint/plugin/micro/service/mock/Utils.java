/*
 * Gives the mock code reflective helpers: creating an exception from a class name, calling the
 * relocated fastjson JSON class through the class loader held by
 * MicroServiceUtil.pingpointClassLoader, and taking apart URLs and method signatures. The three
 * parse*Fastjson methods do the reflective call and propagate every checked reflection exception.
 * parseObjectUsingType, parseObjectUsingClass and parse wrap them, log each checked failure
 * through the given logger and return null instead. Every JSON input has its CR and LF characters
 * removed before it reaches fastjson.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class Utils{
    /**
     * Regex for a single CR or LF. With CLOSE as the replacement, replaceAll deletes every line
     * break, so "{\n\"a\":1\r\n}" becomes "{\"a\":1}"; breaks inside JSON string values are
     * removed too.
     */
    private static final String SPACE = "\r|\n";
    private static final String CLOSE = "";

    public static Exception getException(String className, String message)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException{
        // Resolves the class through the thread's context class loader; when loadClass yields null
        // the result falls back to a RuntimeException carrying the same message.
        Class<?> bizException = ClassLoadUtils.loadClass(Thread.currentThread().getContextClassLoader(), className);
        if(bizException == null){
            return new RuntimeException(message);
        }
        // Needs a public constructor taking one String; otherwise getConstructor throws
        // NoSuchMethodException to the caller, and a class that is not an Exception fails on the
        // cast with ClassCastException.
        Constructor<?> constructor = bizException.getConstructor(new Class[] { String.class });
        return (Exception)constructor.newInstance(new Object[] { message });
    }

    public static Object parseObjectWithTypeUsingFastjson(String json, Type dataType)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, ClassNotFoundException{
        ClassLoader classLoader = MicroServiceUtil.pingpointClassLoader.get();
        Class jsonClass = ClassLoadUtils.loadClass(classLoader, "com.alibaba.middleware.common.fastjson.JSON");
        // The "[L...;" binary name yields the Feature[] class, needed because reflection sees the
        // varargs parameter of parseObject(String, Type, Feature...) as an array.
        Class featureArrayClass = Class
                .forName("[Lcom.alibaba.middleware.common.fastjson.parser.Feature;", false, classLoader);
        Class featureClass = Class
                .forName("com.alibaba.middleware.common.fastjson.parser.Feature", false, classLoader);

        Method parseObjectMethod = jsonClass
                .getDeclaredMethod("parseObject", new Class[] { String.class, Type.class, featureArrayClass });
        parseObjectMethod.setAccessible(true);
        return parseObjectMethod
                .invoke(null, new Object[] { json.replaceAll(SPACE, CLOSE), dataType, Array.newInstance(featureClass, 0) });
    }

    public static <T extends Object> T parseObjectWithClassUsingFastjson(String json, Class<T> dataType)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException{
        ClassLoader classLoader = MicroServiceUtil.pingpointClassLoader.get();
        Class jsonClass = ClassLoadUtils.loadClass(classLoader, "com.alibaba.middleware.common.fastjson.JSON");

        Method parseObjectMethod = jsonClass.getDeclaredMethod("parseObject", new Class[] { String.class, Class.class });
        parseObjectMethod.setAccessible(true);
        // The cast to T is unchecked, so a mismatch shows up only where the caller uses the
        // result.
        return (T)parseObjectMethod.invoke(null, new Object[] { json.replaceAll(SPACE, CLOSE), dataType });
    }

    public static Object parseWithFastjson(String json)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException{
        ClassLoader classLoader = MicroServiceUtil.pingpointClassLoader.get();
        Class jsonClass = ClassLoadUtils.loadClass(classLoader, "com.alibaba.middleware.common.fastjson.JSON");

        Method parseObjectMethod = jsonClass.getDeclaredMethod("parse", new Class[] { String.class });
        parseObjectMethod.setAccessible(true);
        return parseObjectMethod.invoke(null, new Object[] { json.replaceAll(SPACE, CLOSE) });
    }

    public static Object parseObjectUsingType(String json, Type dataType, PLogger LOGGER){
        try{
            // Only the four checked reflection exceptions are caught; a RuntimeException such as
            // the NullPointerException from a null json escapes. Malformed JSON reaches here
            // wrapped in InvocationTargetException, so it is logged and yields null.
            return parseObjectWithTypeUsingFastjson(json.replaceAll(SPACE, CLOSE), dataType);
        } catch(NoSuchMethodException e){
            LOGGER.error("error when parsing parse object using fast json " + e.getMessage());
        } catch(InvocationTargetException e){
            LOGGER.error("error when parsing parse object using fast json " + e.getMessage());
        } catch(IllegalAccessException e){
            LOGGER.error("error when parsing parse object using fast json " + e.getMessage());
        } catch(ClassNotFoundException e){
            LOGGER.error("error when parsing parse object using fast json " + e.getMessage());
        }
        return null;
    }

    public static <T extends Object> T parseObjectUsingClass(String json, Class<T> dataType, PLogger LOGGER){
        try{
            return parseObjectWithClassUsingFastjson(json.replaceAll(SPACE, CLOSE), dataType);
        } catch(ClassNotFoundException e){
            LOGGER.error("error when parsing parse object using fast json " + e.getMessage());
        } catch(NoSuchMethodException e){
            LOGGER.error("error when parsing parse object using fast json " + e.getMessage());
        } catch(InvocationTargetException e){
            LOGGER.error("error when parsing parse object using fast json " + e.getMessage());
        } catch(IllegalAccessException e){
            LOGGER.error("error when parsing parse object using fast json " + e.getMessage());
        }
        return null;
    }

    public static Object parse(String json, PLogger LOGGER){
        try{
            return parseWithFastjson(json.replaceAll(SPACE, CLOSE));
        } catch(InvocationTargetException e){
            LOGGER.error("error when parsing parse object using fast json " + e.getMessage());
        } catch(IllegalAccessException e){
            LOGGER.error("error when parsing parse object using fast json " + e.getMessage());
        } catch(NoSuchMethodException e){
            LOGGER.error("error when parsing parse object using fast json " + e.getMessage());
        }
        return null;
    }

    // first constructor whose generic signature has an empty parameter list
    public static Constructor<?> getDefaultConstructor(Constructor<?>[] constructors){
        // toGenericString gives e.g. "public com.x.Foo()": the '(' index i and the last ')' index
        // j are adjacent, so j - i == 1 marks a no-argument constructor, while "public
        // com.x.Foo(java.lang.String)" gives a larger gap. Returns the first match in array order,
        // or null when none exists.
        for(Constructor<?> cons : constructors){
            int i = cons.toGenericString().indexOf('(');
            int j = cons.toGenericString().lastIndexOf(')');
            if(j - i == 1){
                return cons;
            }
        }
        return null;
    }

    /**
     * Returns only the values of the query string, in order, with names dropped and no URL
     * decoding: "/a?x=1&y=2" gives j=2, pieces "x=1" and "y=2", values "1" and "2". With no '?' j
     * is -1 and the whole string is split, and a piece without '=' has k = -1 and is kept whole.
     */
    public static Object[] parseParams(String url){
        int j = url.indexOf('?');
        String[] split = url.substring(j + 1).split("&");
        Object[] params = new Object[split.length];
        for(int i = 0; i < split.length; i++){
            int k = split[i].indexOf("=");
            params[i] = split[i].substring(k + 1);
        }
        return params;
    }

    /**
     * Strips the parameter list from a signature: "getProviderIp(java.lang.String)" gives
     * "getProviderIp", and a name without '(' is returned unchanged.
     */
    public static String parseMethod(String method){
        int i = method.indexOf("(");
        if(i == -1){
            return method;
        }
        return method.substring(0, i);
    }
}
