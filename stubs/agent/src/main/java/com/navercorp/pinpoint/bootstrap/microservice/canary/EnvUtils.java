/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): reads the gray environments of this node. They are written
 * either as a JSON list of EnvInfo or as tag[:priority] items separated by commas ("gray:10,blue").
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceSettings;

import java.util.ArrayList;
import java.util.List;

public final class EnvUtils {

    private EnvUtils() {
    }

    public static List<EnvInfo> parseEnv(String envs) {
        List<EnvInfo> list = new ArrayList<EnvInfo>();
        if (envs == null || envs.trim().isEmpty()) {
            return list;
        }
        if (envs.trim().startsWith("[")) {
            return CanaryUtil.parseArray(envs, EnvInfo.class);
        }
        for (String item : envs.split(",")) {
            String[] parts = item.trim().split(":");
            if (parts[0].isEmpty()) {
                continue;
            }
            int priority = 0;
            if (parts.length > 1) {
                try {
                    priority = Integer.parseInt(parts[1].trim());
                } catch (NumberFormatException e) {
                    // no priority
                }
            }
            list.add(new EnvInfo(parts[0], priority, parts[0], "tag"));
        }
        return list;
    }

    /** whether one of the envs carries one of the tags */
    public static boolean checkInGrayEnv(List<EnvInfo> envs, List<String> tags) {
        if (envs == null || tags == null) {
            return false;
        }
        for (EnvInfo env : envs) {
            if (env.getTag() != null && tags.contains(env.getTag())) {
                return true;
            }
        }
        return false;
    }

    /** the deploy version of this node (setting profiler.micro.service.deploy.version, else env EDAS_DEPLOY_VERSION) */
    public static String parseEDASEnv() {
        String env = System.getenv("EDAS_DEPLOY_VERSION");
        return MicroServiceSettings.get("profiler.micro.service.deploy.version", env == null ? "" : env);
    }
}
