/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one service-auth rule. The real agent has it pushed; here it
 * is the JSON object in the setting named by key, read on each call:
 * {"enable":true,"black":false,"appIds":["a","b"],"targets":["com.foo.Api","/orders/**"]}. A call whose method
 * (see MseServiceAuth.Method) or path is covered by a target (equal, prefix of a method name, or Ant pattern of a
 * path; no targets = all) passes only from the listed apps (white list) or only from the others (black list).
 */
package com.navercorp.pinpoint.bootstrap.microservice.auth;

import com.navercorp.pinpoint.bootstrap.microservice.JsonText;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceSettings;
import com.navercorp.pinpoint.bootstrap.util.spring.AntPathMatcher;

import java.util.ArrayList;
import java.util.List;

public class ApplicationRule {

    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    private final String key;

    public ApplicationRule(String key) {
        this.key = key;
    }

    public boolean isEnable() {
        Rule rule = rule();
        return rule != null && rule.enable;
    }

    public boolean couldPass(String appId, String target) {
        Rule rule = rule();
        if (rule == null || !rule.enable || !covers(rule, target)) {
            return true;
        }
        boolean listed = appId != null && rule.appIds.contains(appId);
        return rule.black != listed;
    }

    private static boolean covers(Rule rule, String target) {
        if (rule.targets.isEmpty()) {
            return true;
        }
        if (target == null || target.isEmpty()) {
            return false;
        }
        for (String t : rule.targets) {
            if (target.equals(t) || target.startsWith(t) || (t.startsWith("/") && MATCHER.match(t, target))) {
                return true;
            }
        }
        return false;
    }

    private Rule rule() {
        Object parsed = JsonText.parse(MicroServiceSettings.get(key, ""));
        return parsed == null ? null : JsonText.bind(parsed, Rule.class);
    }

    static class Rule {
        boolean enable;
        boolean black;
        List<String> appIds = new ArrayList<String>();
        List<String> targets = new ArrayList<String>();
    }
}
