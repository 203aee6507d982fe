/*
 * After the intercepted call, registers the Dubbo package prefix and implementation version of
 * target's class in MicroServiceUtil.DUBBO_VERSION, holding its class loader only through a weak
 * reference so the registry does not keep the loader alive.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;

import java.lang.ref.WeakReference;

public class DubboVersionInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result,
            Throwable throwable) {
        String packageName = target.getClass().getPackage().getName();
        // The key is the package prefix before dubbo, then :, then the manifest implementation
        // version, e.g. org.apache.dubbo.rpc gives org.apache.: followed by that version, or null
        // if the manifest has none; a package without dubbo makes substring throw.
        String version = packageName.substring(0, packageName.indexOf("dubbo")) + ":" + target.getClass().getPackage().getImplementationVersion();
        WeakReference classLoaderReference = new WeakReference(target.getClass().getClassLoader());
        MicroServiceUtil.DUBBO_VERSION.put(version, classLoaderReference);
    }

}
