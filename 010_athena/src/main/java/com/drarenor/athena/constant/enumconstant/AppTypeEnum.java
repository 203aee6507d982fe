/*
 * Lists application kinds, each tying a numeric appType to a backend service type, an application
 * code and a Chinese display name. getCodeByType turns a stored appType number into its service
 * type.
 */
package com.drarenor.athena.constant.enumconstant;

import java.util.Arrays;
import java.util.Objects;

/**
 * Kinds of application: appType as stored on an application, the backend service type, and the
 * application code and name it has in IAM.
 */
public enum AppTypeEnum {
    TYPE_DTD(1, "dtd", "athena_dtd", "数据驱动应用"),
    TYPE_BDD(2, "bdd", "athena_bdd", "业务驱动应用"),
    TYPE_TTT(5, "modelDriven", "athena_model_driven", "模型驱动应用"),
    TYPE_HIGH(7, "highCode", "athena_high_code", "高代码应用");

    private final Integer appType;
    private final String serviceType;
    private final String appCode;
    private final String appName;

    AppTypeEnum(Integer appType, String serviceType, String appCode, String appName) {
        this.appType = appType;
        this.serviceType = serviceType;
        this.appCode = appCode;
        this.appName = appName;
    }

    public Integer getAppType() {
        return appType;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Objects.equals lets a null appType pass without error; it matches no constant and gives
     * null, as does an unlisted number such as 3. The result is the service type, not the appCode:
     * 5 gives modelDriven, not athena_model_driven.
     */
    public static String getCodeByType(Integer appType) {
        return Arrays.stream(values()).filter(t -> Objects.equals(t.appType, appType)).map(AppTypeEnum::getServiceType).findFirst().orElse(null);
    }
}
