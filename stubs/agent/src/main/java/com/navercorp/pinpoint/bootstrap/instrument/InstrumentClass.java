/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  a class being changed.
 * weave puts an aspect's pointcut bodies in place of the target's methods of the same name and signature.
 */
package com.navercorp.pinpoint.bootstrap.instrument;

import java.util.List;

public interface InstrumentClass {

    String getName();

    /** null when the class declares no such method */
    InstrumentMethod getDeclaredMethod(String name, String... parameterTypes);

    List<InstrumentMethod> getDeclaredMethods();

    List<InstrumentMethod> getDeclaredMethods(MethodFilter methodFilter);

    /** null when the class declares no such constructor */
    InstrumentMethod getConstructor(String... parameterTypes);

    List<InstrumentMethod> getDeclaredConstructors();

    /** adds a field with the accessor interface's getter and setter; the class implements the interface */
    void addField(String accessorTypeName) throws InstrumentException;

    /** makes the class implement the getter interface, returning the named field */
    void addGetter(String getterTypeName, String fieldName) throws InstrumentException;

    /** adds the interceptor on the methods its TargetMethod / TargetConstructor annotations name */
    void addInterceptor(String interceptorClassName, Object... constructorArgs) throws InstrumentException;

    void addScopedInterceptor(String interceptorClassName, Object[] constructorArgs, String scopeName) throws InstrumentException;

    /**
     * each @PointCut method of the @Aspect class becomes the body of this class's method of the same name and signature;
     * the original body stays under the name of the aspect's @JointPoint method of that signature, which the pointcut calls
     */
    void weave(String aspectClassName) throws InstrumentException;

    byte[] toBytecode() throws InstrumentException;
}
