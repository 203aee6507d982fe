/*
 * Holds per-thread request context in static ThreadLocal fields: IAM token, current tenant,
 * branch, design version and status, individual-case flags and application, unique id, platform
 * source, template id and routing key. Each value has its own static methods to set, read and
 * remove it, and only the thread that set a value sees it. Pooled threads keep a value until it is
 * removed, so code that sets one should remove it when its work ends, or the next task on that
 * thread inherits it. Only the token and the individual-case flag have defaults.
 */
package com.drarenor.athena.utils;

import com.drarenor.app.resource.DWResourceBundleUtils;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.utils.user.UserHelper;

/**
 * What the current thread works on: IAM token, branch and whether the individual-case databases are
 * in use.
 */
public class CurThreadInfoUtils {
    /**
     * When set, this takes precedence over the request token; see getIamToken.
     */
    private static final ThreadLocal<String> IAM_TOKEN = new ThreadLocal<>();
    private static final ThreadLocal<String> BRANCH_KEY = new ThreadLocal<>();
    private static final ThreadLocal<IamTenantInfo> CUR_TOKEN_TENANT = new ThreadLocal<>();
    /**
     * withInitial makes the flag FALSE on any thread that never set it, so callers can unbox it
     * without a null check unless null was set explicitly.
     */
    private static final ThreadLocal<Boolean> INDIVIDUAL_CASE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * The token set on this thread, else the one the current request carries.
     */
    public static String getIamToken() {
        String token = IAM_TOKEN.get();
        return token != null ? token : UserHelper.getCurrentIamToken();
    }

    public static void setIamToken(String token) {
        // Setting null acts like removal for getIamToken, because the request token is then used.
        IAM_TOKEN.set(token);
    }

    public static void removeIamToken() {
        IAM_TOKEN.remove();
    }

    /**
     * Returns null unless setBranchKey ran on this thread; unlike the token, there is no fallback.
     */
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
        // A null set here is returned as null; only remove restores the FALSE default.
        INDIVIDUAL_CASE.set(individualCase);
    }

    public static void removeIndividualCase() {
        // After remove, the next get runs the initial supplier again and returns FALSE, not null.
        INDIVIDUAL_CASE.remove();
    }

    /**
     * There is no fallback: this returns null on a thread where setCurTokenTenant was not called.
     */
    public static IamTenantInfo getCurTokenTenant() {
        return CUR_TOKEN_TENANT.get();
    }

    public static void setCurTokenTenant(IamTenantInfo tenant) {
        CUR_TOKEN_TENANT.set(tenant);
    }

    public static void removeCurTokenTenant() {
        CUR_TOKEN_TENANT.remove();
    }

    /**
     * These fields have no initial value, so each getter returns null until its setter runs on the
     * thread.
     */
    private static final ThreadLocal<String> ADP_VERSION = new ThreadLocal<>();
    private static final ThreadLocal<String> ADP_STATUS = new ThreadLocal<>();
    private static final ThreadLocal<String> INDIVIDUAL_CASE_APP_CODE = new ThreadLocal<>();
    /**
     * Unlike INDIVIDUAL_CASE, this Boolean has no default, so getIndividualAll can return null and
     * unboxing it would throw.
     */
    private static final ThreadLocal<Boolean> INDIVIDUAL_ALL = new ThreadLocal<>();
    private static final ThreadLocal<String> ATDP_UNIQUE_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> PLATFORM_SOURCE = new ThreadLocal<>();
    private static final ThreadLocal<String> TEMPLATE_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> ROUTER_KEY = new ThreadLocal<>();

    /**
     * The design version (adpVersion) and its status the thread works on.
     */
    public static String getAdpVersion() {
        return ADP_VERSION.get();
    }

    public static void setAdpVersion(String adpVersion) {
        ADP_VERSION.set(adpVersion);
    }

    public static void removeAdpVersion() {
        ADP_VERSION.remove();
    }

    public static String getAdpStatus() {
        return ADP_STATUS.get();
    }

    public static void setAdpStatus(String adpStatus) {
        ADP_STATUS.set(adpStatus);
    }

    public static void removeAdpStatus() {
        ADP_STATUS.remove();
    }

    /**
     * The individual (customised) application the thread works on, and whether all of its data is.
     */
    public static String getIndividualCaseAppCode() {
        return INDIVIDUAL_CASE_APP_CODE.get();
    }

    public static void setIndividualCaseAppCode(String appCode) {
        INDIVIDUAL_CASE_APP_CODE.set(appCode);
    }

    public static void removeIndividualCaseAppCode() {
        INDIVIDUAL_CASE_APP_CODE.remove();
    }

    public static Boolean getIndividualAll() {
        return INDIVIDUAL_ALL.get();
    }

    public static void setIndividualAll(Boolean individualAll) {
        INDIVIDUAL_ALL.set(individualAll);
    }

    public static void removeIndividualAll() {
        INDIVIDUAL_ALL.remove();
    }

    public static String getAtdpUniqueId() {
        return ATDP_UNIQUE_ID.get();
    }

    public static void setAtdpUniqueId(String atdpUniqueId) {
        ATDP_UNIQUE_ID.set(atdpUniqueId);
    }

    public static void removeAtdpUniqueId() {
        ATDP_UNIQUE_ID.remove();
    }

    public static String getPlatformSource() {
        return PLATFORM_SOURCE.get();
    }

    public static void setPlatformSource(String platformSource) {
        PLATFORM_SOURCE.set(platformSource);
    }

    public static void removePlatformSource() {
        PLATFORM_SOURCE.remove();
    }

    public static String getTemplateId() {
        return TEMPLATE_ID.get();
    }

    public static void setTemplateId(String templateId) {
        TEMPLATE_ID.set(templateId);
    }

    public static void removeTemplateId() {
        TEMPLATE_ID.remove();
    }

    /**
     * The routing key of the cloud the request came in on.
     */
    public static String getRouterKey() {
        return ROUTER_KEY.get();
    }

    public static void setRouterKey(String routerKey) {
        ROUTER_KEY.set(routerKey);
    }

    /**
     * The locale of the current request (header "locale"), zh_CN when none is given.
     */
    public static String getLocale() {
        // The locale is read from DWResourceBundleUtils rather than from a field here.
        // Locale.toString joins language and country with an underscore, e.g. zh_TW, which is the
        // form the translate service compares against.
        return DWResourceBundleUtils.getCurrentLocale().toString();
    }
}
