/*
 * Lists the known roles in "resourceType:level" form and derives from a role its resource type and
 * its policy template file name. Both derivations look the role up first and throw for a role not
 * listed.
 */
package com.drarenor.athena.auth.metadata.enums;

import java.util.Arrays;

/**
 * The roles ("resourceType:level") and the policy template each brings
 * (classpath permission/template/&lt;template&gt;).
 */
public enum PermissionPolicyEnum {
    TENANT_SA("tenant:super"),
    APP_MGR("application:mgr"),
    APP_ACTOR("application:actor"),
    DATA_STD_MGR("dataStandard:mgr"),
    DATA_STD_ACTOR("dataStandard:actor"),
    PUBLISH_MGR("publish:mgr"),
    PUBLISH_ACTOR("publish:actor"),
    RESULT_MGR("result:mgr"),
    RESULT_ACTOR("result:actor"),
    INTEGRATION_MGR("integration:mgr"),
    INTEGRATION_ACTOR("integration:actor"),
    ASSIGNMENT_MGR("assignment:mgr"),
    ASSIGNMENT_ACTOR("assignment:actor");

    private final String role;

    PermissionPolicyEnum(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }

    /**
     * An exact, case-sensitive match on the role string; an unknown role throws
     * IllegalArgumentException.
     */
    private static PermissionPolicyEnum of(String role) {
        return Arrays.stream(values()).filter(p -> p.role.equals(role)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown role " + role));
    }

    /**
     * For "application:mgr" the result is "application".
     */
    public static String getResourceTypeByRole(String role) {
        String known = of(role).role;
        return known.substring(0, known.indexOf(':'));
    }

    /**
     * For "dataStandard:actor" the result is "dataStandard_actor.json".
     */
    public static String getTemplateByRole(String role) {
        return of(role).role.replace(':', '_') + ".json";
    }
}
