package com.drarenor.athena.utils;

import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.utils.user.UserHelper;

/**
 * What the current thread works on: IAM token, branch and whether the individual-case databases are
 * in use.
 */
public class CurThreadInfoUtils {
    private static final ThreadLocal<String> IAM_TOKEN = new ThreadLocal<>();
    private static final ThreadLocal<String> BRANCH_KEY = new ThreadLocal<>();
    private static final ThreadLocal<IamTenantInfo> CUR_TOKEN_TENANT = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> INDIVIDUAL_CASE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * The token set on this thread, else the one the current request carries.
     */
    public static String getIamToken() {
        String token = IAM_TOKEN.get();
        return token != null ? token : UserHelper.getCurrentIamToken();
    }

    public static void setIamToken(String token) {
        IAM_TOKEN.set(token);
    }

    public static void removeIamToken() {
        IAM_TOKEN.remove();
    }

    public static String getBranchKey() {
        return BRANCH_KEY.get();
    }

    public static void setBranchKey(String branchKey) {
        BRANCH_KEY.set(branchKey);
    }

    public static void removeBranchKey() {
        BRANCH_KEY.remove();
    }

    public static Boolean getIndividualCase() {
        return INDIVIDUAL_CASE.get();
    }

    public static void setIndividualCase(Boolean individualCase) {
        INDIVIDUAL_CASE.set(individualCase);
    }

    public static void removeIndividualCase() {
        INDIVIDUAL_CASE.remove();
    }

    public static IamTenantInfo getCurTokenTenant() {
        return CUR_TOKEN_TENANT.get();
    }

    public static void setCurTokenTenant(IamTenantInfo tenant) {
        CUR_TOKEN_TENANT.set(tenant);
    }

    public static void removeCurTokenTenant() {
        CUR_TOKEN_TENANT.remove();
    }
}
