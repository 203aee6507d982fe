/*
 * Answers per-method questions (enabled, entry, tags) by looking up a full method name in a map of
 * method beans, usually built from the profiler configuration by the factory method. An empty or
 * unknown name gives false, or an empty string for tags.
 */
package com.navercorp.pinpoint.plugin.user.interceptor;

import com.navercorp.pinpoint.bootstrap.arms.MethodBean;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.util.Map;

public class UserMethodBeanFilter {

    private final Map<String, MethodBean> targets;

    public UserMethodBeanFilter(Map<String, MethodBean> targets) {
        this.targets = targets;
    }

    public static UserMethodBeanFilter of(ProfilerConfig config) {
        return new UserMethodBeanFilter(config.getUserMethods());
    }

    /**
     * An unknown name returns false, exactly like a bean that is configured but disabled.
     */
    public boolean isEnable(String methodFullName) {
        if (StringUtils.isEmpty(methodFullName)) {
            return false;
        }
        final MethodBean methodBean = targets.get(methodFullName);
        if (methodBean != null) {
            return methodBean.isEnable();
        }
        return false;
    }

    public boolean isEntry(String methodFullName) {
        if (StringUtils.isEmpty(methodFullName)) {
            return false;
        }
        final MethodBean methodBean = targets.get(methodFullName);
        if (methodBean != null) {
            return methodBean.isEntry();
        }
        return false;
    }

    /**
     * Unknown or empty names yield an empty string rather than null, but a configured bean's tags
     * are returned unchanged.
     */
    public String getTags(String methodFullName) {
        if (StringUtils.isEmpty(methodFullName)) {
            return "";
        }
        final MethodBean methodBean = targets.get(methodFullName);
        if (methodBean != null) {
            return methodBean.getTags();
        }
        return "";
    }

}
