/*
 * Fetches the tenant's applications from the CAC using the current thread's IAM token and the
 * configured app token. It keeps the applications of one type and returns them as TenantAppDTOs
 * wrapped in a TenantAuthAppDTO, so callers never see TenantApplication.
 */
package com.drarenor.athena.proxy.cac.service;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.http.CacServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.TenantApplication;
import com.drarenor.athena.proxy.cac.service.dto.TenantAppDTO;
import com.drarenor.athena.proxy.cac.service.dto.TenantAuthAppDTO;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The applications the current tenant is authorized for in the CAC.
 */
@Service
public class CacService {

    @Autowired
    private CacServiceApiHelper cacServiceApiHelper;

    /**
     * Read from rest-url.appToken when the bean is created; if the property is missing, the
     * service fails to start.
     */
    @Value("${rest-url.appToken}")
    private String appToken;

    /**
     * The tenant's authorized applications of the type (0 = every type).
     */
    public TenantAuthAppDTO queryTenantApp(int appType) {
        List<TenantApplication> applications = cacServiceApiHelper.queryTenantApplications(CurThreadInfoUtils.getIamToken(), appToken);
        // Objects.equals boxes appType, so an application with a null type is dropped unless
        // appType is 0. For example, appType 2 keeps only the entries of type 2.
        List<TenantApplication> ofType = applications.stream().filter(a -> appType == 0 || Objects.equals(a.getAppType(), appType)).collect(Collectors.toList());
        TenantAuthAppDTO tenantAuthApp = new TenantAuthAppDTO();
        // The round trip through JSON copies the fields by name into TenantAppDTO; properties
        // without a matching field are dropped, and fields with no matching property stay null.
        tenantAuthApp.setAuthorizations(JSON.parseArray(JSON.toJSONString(ofType), TenantAppDTO.class));
        return tenantAuthApp;
    }
}
