/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): an InstrumentClass over a javassist CtClass.
 * addField turns an accessor interface into a field plus its getter/setter, addGetter reads an existing field;
 * weave copies an aspect's @PointCut bodies over the target's methods, keeping each original body under the name of the
 * aspect's @JointPoint method of the same signature; toBytecode gives the changed class.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.MethodFilter;
import com.navercorp.pinpoint.bootstrap.instrument.aspect.JointPoint;
import com.navercorp.pinpoint.bootstrap.instrument.aspect.PointCut;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetConstructor;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetMethod;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetMethods;
import javassist.CannotCompileException;
import javassist.ClassMap;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavassistClass implements InstrumentClass {

    private static final String ACCESSOR_PREFIX = "_$PINPOINT$_";

    private final ClassPool pool;
    private final CtClass ctClass;
    private final ClassLoader classLoader;

    JavassistClass(ClassPool pool, CtClass ctClass, ClassLoader classLoader) {
        this.pool = pool;
        this.ctClass = ctClass;
        this.classLoader = classLoader;
    }

    ClassPool getPool() {
        return pool;
    }

    ClassLoader getClassLoader() {
        return classLoader;
    }

    CtClass getCtClass() {
        return ctClass;
    }

    @Override
    public String getName() {
        return ctClass.getName();
    }

    @Override
    public InstrumentMethod getDeclaredMethod(String name, String... parameterTypes) {
        for (CtMethod method : ctClass.getDeclaredMethods()) {
            if (method.getName().equals(name) && Arrays.equals(JavassistMethod.parameterTypes(method), parameterTypes)) {
                return new JavassistMethod(this, method);
            }
        }
        return null;
    }

    @Override
    public List<InstrumentMethod> getDeclaredMethods() {
        return getDeclaredMethods(method -> true);
    }

    @Override
    public List<InstrumentMethod> getDeclaredMethods(MethodFilter methodFilter) {
        List<InstrumentMethod> list = new ArrayList<>();
        for (CtMethod method : ctClass.getDeclaredMethods()) {
            JavassistMethod m = new JavassistMethod(this, method);
            if (methodFilter.accept(m)) {
                list.add(m);
            }
        }
        return list;
    }

    @Override
    public InstrumentMethod getConstructor(String... parameterTypes) {
        for (CtBehavior constructor : ctClass.getDeclaredConstructors()) {
            if (Arrays.equals(JavassistMethod.parameterTypes(constructor), parameterTypes)) {
                return new JavassistMethod(this, constructor);
            }
        }
        return null;
    }

    @Override
    public List<InstrumentMethod> getDeclaredConstructors() {
        List<InstrumentMethod> list = new ArrayList<>();
        for (CtBehavior constructor : ctClass.getDeclaredConstructors()) {
            list.add(new JavassistMethod(this, constructor));
        }
        return list;
    }

    @Override
    public void addField(String accessorTypeName) throws InstrumentException {
        try {
            CtClass accessor = pool.get(accessorTypeName);
            for (CtMethod method : accessor.getDeclaredMethods()) {
                boolean getter = method.getParameterTypes().length == 0 && method.getReturnType() != CtClass.voidType;
                CtClass type = getter ? method.getReturnType() : method.getParameterTypes()[0];
                String property = method.getName().replace(ACCESSOR_PREFIX, "").substring(3);
                String fieldName = ACCESSOR_PREFIX + property;
                CtField field;
                try {
                    field = ctClass.getDeclaredField(fieldName);
                } catch (NotFoundException e) {
                    field = new CtField(type, fieldName, ctClass);
                    field.setModifiers(Modifier.PRIVATE | Modifier.TRANSIENT | Modifier.VOLATILE);
                    ctClass.addField(field);
                }
                // no cast where the field has the getter's type: a boot class would have to load that type to check it
                String cast = field.getType().getName().equals(type.getName()) ? "" : "($r) ";
                String body = getter ? "{ return " + cast + "this." + fieldName + "; }" : "{ this." + fieldName + " = $1; }";
                ctClass.addMethod(CtNewMethod.make(method.getReturnType(), method.getName(), method.getParameterTypes(),
                        method.getExceptionTypes(), body, ctClass));
            }
            ctClass.addInterface(accessor);
        } catch (NotFoundException | CannotCompileException e) {
            throw new InstrumentException("cannot add " + accessorTypeName + " to " + getName(), e);
        }
    }

    @Override
    public void addGetter(String getterTypeName, String fieldName) throws InstrumentException {
        try {
            CtClass getterType = pool.get(getterTypeName);
            CtMethod method = getterType.getDeclaredMethods()[0];
            ctClass.addMethod(CtNewMethod.make(method.getReturnType(), method.getName(), new CtClass[0],
                    new CtClass[0], "{ return ($r) this." + fieldName + "; }", ctClass));
            ctClass.addInterface(getterType);
        } catch (NotFoundException | CannotCompileException e) {
            throw new InstrumentException("cannot add getter " + getterTypeName + " to " + getName(), e);
        }
    }

    @Override
    public void addInterceptor(String interceptorClassName, Object... constructorArgs) throws InstrumentException {
        addScopedInterceptor(interceptorClassName, constructorArgs, null);
    }

    @Override
    public void addScopedInterceptor(String interceptorClassName, Object[] constructorArgs, String scopeName) throws InstrumentException {
        List<InstrumentMethod> targets = new ArrayList<>();
        try {
            CtClass interceptor = pool.get(interceptorClassName);
            TargetMethods methods = (TargetMethods) interceptor.getAnnotation(TargetMethods.class);
            List<TargetMethod> list = new ArrayList<>(methods == null ? List.of() : Arrays.asList(methods.value()));
            TargetMethod single = (TargetMethod) interceptor.getAnnotation(TargetMethod.class);
            if (single != null) {
                list.add(single);
            }
            for (TargetMethod target : list) {
                targets.add(getDeclaredMethod(target.name(), target.paramTypes()));
            }
            TargetConstructor constructor = (TargetConstructor) interceptor.getAnnotation(TargetConstructor.class);
            if (constructor != null) {
                targets.add(getConstructor(constructor.value()));
            }
        } catch (NotFoundException | ClassNotFoundException e) {
            throw new InstrumentException("cannot read " + interceptorClassName, e);
        }
        for (InstrumentMethod target : targets) {
            if (target != null) {
                target.addScopedInterceptor(interceptorClassName, constructorArgs, scopeName);
            }
        }
    }

    @Override
    public void weave(String aspectClassName) throws InstrumentException {
        try {
            CtClass aspect = pool.get(aspectClassName);
            ClassMap map = new ClassMap();
            map.put(aspect.getName(), ctClass.getName());
            for (CtMethod pointCut : aspect.getDeclaredMethods()) {
                if (!pointCut.hasAnnotation(PointCut.class)) {
                    continue;
                }
                CtMethod target = ctClass.getMethod(pointCut.getName(), pointCut.getSignature());
                CtMethod jointPoint = null;
                for (CtMethod method : aspect.getDeclaredMethods()) {
                    if (method.hasAnnotation(JointPoint.class) && method.getSignature().equals(pointCut.getSignature())) {
                        jointPoint = method;
                    }
                }
                if (target.getDeclaringClass() != ctClass || jointPoint == null) {
                    throw new InstrumentException(getName() + " declares no " + pointCut.getName() + pointCut.getSignature()
                            + " or " + aspectClassName + " has no joint point for it");
                }
                ctClass.addMethod(CtNewMethod.copy(target, jointPoint.getName(), ctClass, null));
                target.setBody(pointCut, map);
            }
        } catch (NotFoundException | CannotCompileException e) {
            throw new InstrumentException("cannot weave " + aspectClassName + " into " + getName(), e);
        }
    }

    @Override
    public byte[] toBytecode() throws InstrumentException {
        try {
            return ctClass.toBytecode();
        } catch (IOException | CannotCompileException e) {
            throw new InstrumentException("cannot write " + getName(), e);
        }
    }
}
