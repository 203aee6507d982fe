/*
 * Answers function-permission questions for the current user: one combined yes or no for a
 * condition, or a yes or no per resource id.
 */
package com.drarenor.athena.auth.service;

import com.drarenor.athena.auth.domain.AuthBatchQuery;
import com.drarenor.athena.auth.domain.AuthQueryCondition;

import java.util.Map;

public interface AuthApiService {
    Boolean funcAuthVerifySingle(AuthQueryCondition authQueryCondition);

    Map<String, Boolean> funcAuthVerifyBatch(AuthBatchQuery authBatchQuery);
}
