/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): an InstrumentMethod over a javassist
 * CtBehavior. Adding an interceptor weaves calls to the dispatcher (see Interceptors) before the body, at each
 * return and in a catch-all handler that rethrows; the woven code reaches the dispatcher through the system
 * properties, so classes of any class loader can call it.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ExecutionPolicy;
import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.Descriptor;

public class JavassistMethod implements InstrumentMethod {

    private final JavassistClass owner;
    private final CtBehavior behavior;

    JavassistMethod(JavassistClass owner, CtBehavior behavior) {
        this.owner = owner;
        this.behavior = behavior;
    }

    static String[] parameterTypes(CtBehavior behavior) {
        String s = Descriptor.toString(behavior.getSignature());
        s = s.substring(1, s.indexOf(')'));
        if (s.isEmpty()) {
            return new String[0];
        }
        String[] types = s.split(",");
        for (int i = 0; i < types.length; i++) {
            types[i] = types[i].trim();
        }
        return types;
    }

    @Override
    public String getName() {
        return behavior.getName();
    }

    @Override
    public String[] getParameterTypes() {
        return parameterTypes(behavior);
    }

    @Override
    public String getReturnType() {
        if (isConstructor()) {
            return null;
        }
        String s = behavior.getSignature();
        return Descriptor.toClassName(s.substring(s.indexOf(')') + 1));
    }

    @Override
    public int getModifiers() {
        return behavior.getModifiers();
    }

    @Override
    public boolean isConstructor() {
        return behavior instanceof CtConstructor;
    }

    @Override
    public MethodDescriptor getDescriptor() {
        return new DefaultMethodDescriptor(owner.getName(), isConstructor() ? owner.getCtClass().getSimpleName() : getName(),
                getParameterTypes());
    }

    @Override
    public int addInterceptor(String interceptorClassName) throws InstrumentException {
        return addScopedInterceptor(interceptorClassName, null, null, null);
    }

    @Override
    public int addInterceptor(String interceptorClassName, Object[] constructorArgs) throws InstrumentException {
        return addScopedInterceptor(interceptorClassName, constructorArgs, null, null);
    }

    @Override
    public int addScopedInterceptor(String interceptorClassName, String scopeName) throws InstrumentException {
        return addScopedInterceptor(interceptorClassName, null, scopeName, ExecutionPolicy.BOUNDARY);
    }

    @Override
    public int addScopedInterceptor(String interceptorClassName, String scopeName, ExecutionPolicy executionPolicy) throws InstrumentException {
        return addScopedInterceptor(interceptorClassName, null, scopeName, executionPolicy);
    }

    @Override
    public int addScopedInterceptor(String interceptorClassName, Object[] constructorArgs, String scopeName) throws InstrumentException {
        return addScopedInterceptor(interceptorClassName, constructorArgs, scopeName, ExecutionPolicy.BOUNDARY);
    }

    @Override
    public int addScopedInterceptor(String interceptorClassName, Object[] constructorArgs, String scopeName,
                                    ExecutionPolicy executionPolicy) throws InstrumentException {
        int id = register(interceptorClassName, constructorArgs, scopeName, executionPolicy);
        try {
            if (behavior instanceof CtConstructor) {
                ((CtConstructor) behavior).insertBeforeBody("{" + dispatch("before", id, "") + "}");
            } else {
                behavior.insertBefore("{" + dispatch("before", id, "") + "}");
            }
            behavior.insertAfter("{" + dispatch("after", id, ", ($w) $_, null") + "}");
            if (!isConstructor()) {
                behavior.addCatch("{" + dispatch("after", id, ", null, $e") + " throw $e; }", owner.getPool().get("java.lang.Throwable"));
            }
        } catch (CannotCompileException | NotFoundException e) {
            throw new InstrumentException("cannot weave " + interceptorClassName + " into " + owner.getName() + "." + getName(), e);
        }
        return id;
    }

    @Override
    public int addReplayInterceptor(String interceptorClassName, boolean scoped) throws InstrumentException {
        int id = register(interceptorClassName, null, null, null);
        try {
            if (behavior instanceof CtConstructor) {
                // a replayed constructor ends right after its super(...) / this(...) call
                ((CtConstructor) behavior).insertBeforeBody("{" + dispatch("replay", id, ", null") + " if (__r != null) return; }");
            } else {
                behavior.insertBefore("{" + dispatch("replay", id, ", \"" + getReturnType() + "\"")
                        + " if (__r != null) return ($r) ((Object[]) __r)[0]; }");
            }
        } catch (CannotCompileException e) {
            throw new InstrumentException("cannot weave " + interceptorClassName + " into " + owner.getName() + "." + getName(), e);
        }
        return id;
    }

    /** code that hands (op, id, target, args, extra...) to the dispatcher, if one is installed, and keeps its answer in __r */
    private String dispatch(String op, int id, String extra) {
        String target = Modifier.isStatic(getModifiers()) ? "null" : "this";
        // Pinpoint's woven code fetches its interceptor from the bootstrap InterceptorRegistry by
        // id and calls it directly. Here it looks up a Function in the system properties and
        // passes one Object[]. When no dispatcher has been installed, __r stays null, so the
        // interceptors do nothing and a replay never replaces the result.
        return " Object __f = System.getProperties().get(\"" + Interceptors.KEY + "\"); Object __r = __f == null ? null"
                + " : ((java.util.function.Function) __f).apply(new Object[]{\"" + op + "\", Integer.valueOf(" + id + "), " + target
                + ", $args" + extra + "});";
    }

    private int register(String interceptorClassName, Object[] constructorArgs, String scopeName, ExecutionPolicy policy)
            throws InstrumentException {
        if (Modifier.isAbstract(getModifiers()) || Modifier.isNative(getModifiers())) {
            throw new InstrumentException("no body to weave: " + owner.getName() + "." + getName());
        }
        return Interceptors.register(interceptorClassName, owner.getClassLoader(), constructorArgs, getDescriptor(),
                scopeName, policy);
    }
}
