/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a class pointcut with one of its method pointcuts.
 */
package com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts;

import java.util.Objects;

public class TransformationDescriptor {

    private ClassPointcut classPointcut;
    private MethodPointcut methodPointcut;

    /** sets both pointcuts and returns this descriptor */
    public TransformationDescriptor set(ClassPointcut classPointcut, MethodPointcut methodPointcut) {
        this.classPointcut = classPointcut;
        this.methodPointcut = methodPointcut;
        return this;
    }

    public ClassPointcut getClassPointcut() {
        return classPointcut;
    }

    public MethodPointcut getMethodPointcut() {
        return methodPointcut;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TransformationDescriptor)) {
            return false;
        }
        TransformationDescriptor that = (TransformationDescriptor) o;
        return Objects.equals(classPointcut, that.classPointcut) && Objects.equals(methodPointcut, that.methodPointcut);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classPointcut, methodPointcut);
    }
}
