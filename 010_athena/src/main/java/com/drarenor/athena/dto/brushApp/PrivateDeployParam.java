/*
 * Carries the inputs of a private deployment: application entries, tenant users, target
 * environment, boolean flags and a raw fastjson compileData object. Lombok generates the
 * accessors, and chained accessors make each setter return the instance so fields can be set in
 * one expression. Two nested classes hold a per-request form and one entry per application, the
 * latter embedding an Application object.
 */
package com.drarenor.athena.dto.brushApp;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.mlops.dto.tenant.resp.TenantUserDTO;
import com.drarenor.athena.mongodb.domain.application.Application;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PrivateDeployParam {

    private List<ApplicationData> applicationDataList;

    private List<TenantUserDTO> tenantUsers;

    private String env;

    private String envServiceId;

    private String module;

    /**
     * Boxed Boolean, so an unset flag reads as null rather than false.
     */
    private Boolean syncEsp;

    private String id;

    private Boolean switchEspAction;

    private String publishMode;

    private JSONObject compileData;

    @Data
    @Accessors(chain = true)
    public static class PrivateDeployParamRequestDto {

        private String application;

        private String compileVersion;

        private List<String> tenantIdList;

        private String env;
        
        private String path;

    }


    @Data
    @Accessors(chain = true)
    public static class ApplicationData {

        private String application;

        private String branch;

        private String description;

        private String compileDataCode;

        private String appId;

        private Boolean commonApp;

        private Application applicationInfoDto;
    }

}
