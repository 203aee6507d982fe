package com.navercorp.pinpoint.plugin.dubbo.version;

import com.navercorp.pinpoint.plugin.dubbo.version.apache.ApacheDubboClassService;
import com.navercorp.pinpoint.plugin.dubbo.version.apache.ApacheDubboRecorder;
import com.navercorp.pinpoint.plugin.dubbo.version.recorder.DubboRecorder;

/**
 * Finds the recorder and class service of the Dubbo line a class belongs to.
 */
public final class PackageUtils {

    private PackageUtils() {
    }

    /** the line whose package the class is in, or null */
    public static PackagePrefix findPackagePrefixByClassName(String className) {
        for (PackagePrefix packagePrefix : PackagePrefix.values()) {
            if (className != null && className.startsWith(packagePrefix.getPrefix() + ".")) {
                return packagePrefix;
            }
        }
        return null;
    }

    public static DubboRecorder findDubboRecorder(PackagePrefix packagePrefix) {
        return packagePrefix == PackagePrefix.APACHE_PACKAGE_PREFIX ? ApacheDubboRecorder.getINSTANCE() : null;
    }

    public static DubboClassService findDubboClassService(PackagePrefix packagePrefix) {
        return packagePrefix == PackagePrefix.APACHE_PACKAGE_PREFIX ? ApacheDubboClassService.getINSTANCE() : null;
    }
}
