package com.drarenor.athena.service.application;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface SolutionPermissionVerificationService {

    /**
     * The application types (solutionType of the "SolutionPermissionVerification" preset) whose
     * solution the tenant has not bought; their applications are hidden.
     */
    List<Integer> getSolutionPermissionVerificationAppType(String token, String tenantId);

    /**
     * Fails unless the tenant has bought and the current user may use at least one of the given
     * solutions (preset entries with solutionCode and solutionName). No solutions: nothing to
     * verify.
     */
    void getSolutionPermissionVerification(List<JSONObject> solutions, String token);
}
