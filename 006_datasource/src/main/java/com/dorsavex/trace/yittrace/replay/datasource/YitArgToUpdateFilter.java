/*
 * Decides whether an argument's class should be updated: only non-basic, non-primitive classes
 * whose package name begins with the configured prefix pass.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.navercorp.pinpoint.yittrace.replay.ArgToUpdateFilter;
import com.navercorp.pinpoint.yittrace.util.JavaBasicClass;

import java.util.Objects;

public class YitArgToUpdateFilter implements ArgToUpdateFilter {

    String packageName;

    public YitArgToUpdateFilter(String packageName) {
        this.packageName = Objects.requireNonNull(packageName,"packageName must not be null");
    }

    @Override
    public boolean isUpdate(Class clazz) {
        if(JavaBasicClass.isBasicClass(clazz)){
            return false;
        }
        // Primitive types such as int.class fail this check and are rejected.
        if(!Object.class.isAssignableFrom(clazz)){
            return false;
        }
        // A plain string prefix match, so "com.foo" also accepts "com.foobar"; classes with no
        // Package object are rejected.
        if(clazz.getPackage() != null && clazz.getPackage().getName().startsWith(packageName)){
            return true;
        }
        return false;
    }

}
