/*
 * Builds the request that opens a backend service in several cloud areas. create builds a fresh
 * request from the chosen server resources. For each area it formats the preset env and routing
 * JSON templates and Base64-encodes them. create4Retry copies already built areas into a request
 * with opType 2. Both start from of, which takes the record's tenant, application, service code,
 * task id and image info and starts an empty area list.
 */
package com.drarenor.athena.http.deploymentDevPlatform.dto;

import com.drarenor.athena.domain.modeldesign.CloudResource;
import com.drarenor.athena.domain.modeldesign.ServiceDeployRecord;
import com.drarenor.athena.dto.serverSource.ApplicationInfoReqVo;
import com.drarenor.athena.dto.serverSource.ApplicationResourceVo;
import com.drarenor.athena.dto.serverSource.JsonTemplateParamDto;
import com.drarenor.athena.mongodb.domain.other.PresetData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The opening of one backend service's server sources in several cloud areas at once
 * (OpenServerResourceWithManyCloudArea): per area the host, database, Base64 env and routing JSON and
 * ingress, and the image to run; opType 1 opens a new service, 2 adds areas to the task taskId.
 */
@Data
public class OpenServerSourceV2ReqDto {
    private String tenantId;
    private String appId;
    private String serviceCode;
    private String opType;
    private String taskId;
    /**
     * Not null after create or create4Retry, because of starts it as an empty list that both of
     * them append to.
     */
    private List<CloudArea> cloudResources;
    private Map<String, String> imageInfo;

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class CloudArea extends CloudResource {
        private String cloud;
        private String area;
    }

    public static OpenServerSourceV2ReqDto create(ServiceDeployRecord serviceDeployRecord, ApplicationInfoReqVo applicationInfoReqVo,
                                                  Map<String, String> imageInfo, PresetData envJson, PresetData routingJson) {
        OpenServerSourceV2ReqDto dto = of(serviceDeployRecord, imageInfo);
        dto.setOpType(applicationInfoReqVo.getOpType());
        for (ApplicationResourceVo resource : applicationInfoReqVo.getServerResources()) {
            // The envCode must have the form "cloud_area". For example "c1_a1" gives cloud "c1"
            // and area "a1". A code without "_" throws ArrayIndexOutOfBoundsException at
            // cloudArea[1], and any parts after the second are ignored.
            String[] cloudArea = resource.getEnvCode().split("_");
            // The template is made for this cloud and area, so the same preset env and routing
            // JSON can give different text in each area.
            JsonTemplateParamDto template = applicationInfoReqVo.convertJsonTemplateParamDto(cloudArea[0], cloudArea[1]);
            CloudArea area = new CloudArea();
            area.setCloud(cloudArea[0]);
            area.setArea(cloudArea[1]);
            area.setHostId(resource.getHostId());
            area.setDbId(resource.getDbId());
            area.setBackendEnv(base64(template.formatJson(envJson.getValue())));
            area.setBackendRouting(base64(template.formatJson(routingJson.getValue())));
            // imageInfo is read here, so create needs a non-null imageInfo; a null map throws
            // NullPointerException. A missing "ingressEnvCode" entry leaves the ingress null.
            area.setIngress(ingress(imageInfo.get("ingressEnvCode"), resource.getEnvCode()));
            dto.getCloudResources().add(area);
        }
        return dto;
    }

    /**
     * The areas whose opening failed, sent again under the task of the first record.
     */
    public static OpenServerSourceV2ReqDto create4Retry(ServiceDeployRecord serviceDeployRecord, List<CloudResource> cloudResources,
                                                        Map<String, String> imageInfo) {
        OpenServerSourceV2ReqDto dto = of(serviceDeployRecord, imageInfo);
        // opType is fixed to "2", so the areas are added to the record's existing task rather than
        // opening the service anew.
        dto.setOpType("2");
        for (CloudResource resource : cloudResources) {
            CloudArea area = new CloudArea();
            // Cloud and area are kept only when the resource is a CloudArea; a plain CloudResource
            // gives an area whose cloud and area are null.
            if (resource instanceof CloudArea) {
                area.setCloud(((CloudArea) resource).getCloud());
                area.setArea(((CloudArea) resource).getArea());
            }
            // These values are copied unchanged with no Base64 step, unlike in create, so env and
            // routing must already be in the encoded form the platform expects.
            area.setHostId(resource.getHostId());
            area.setDbId(resource.getDbId());
            area.setBackendEnv(resource.getBackendEnv());
            area.setBackendRouting(resource.getBackendRouting());
            area.setIngress(resource.getIngress());
            dto.getCloudResources().add(area);
        }
        return dto;
    }

    private static OpenServerSourceV2ReqDto of(ServiceDeployRecord serviceDeployRecord, Map<String, String> imageInfo) {
        OpenServerSourceV2ReqDto dto = new OpenServerSourceV2ReqDto();
        dto.setTenantId(serviceDeployRecord.getAdpTenantId());
        dto.setAppId(serviceDeployRecord.getApplication());
        dto.setServiceCode(serviceDeployRecord.getServiceCode());
        // The task id is taken from the record in both builders, so it is sent whatever opType is
        // set afterwards.
        dto.setTaskId(serviceDeployRecord.getTaskId());
        dto.setImageInfo(imageInfo);
        dto.setCloudResources(new ArrayList<>());
        return dto;
    }

    private static String base64(String json) {
        // The JSON is encoded as UTF-8 bytes, so non-ASCII text keeps its meaning; for example
        // "{}" encodes to "e30=".
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The ingress of the env code in the "envCode:ingress|..." list, or null.
     */
    private static String ingress(String ingressEnvCode, String envCode) {
        if (ingressEnvCode == null) {
            return null;
        }
        // The pipe is escaped because split takes a regex. Entries not made of exactly two parts
        // are skipped, and the first match wins. For example "c1_a1:in1|c1_a2:in2" with envCode
        // "c1_a2" returns "in2", and with "c1_a3" it returns null.
        for (String code : ingressEnvCode.split("\\|")) {
            String[] codeStr = code.split(":");
            if (codeStr.length == 2 && codeStr[0].equals(envCode)) {
                return codeStr[1];
            }
        }
        return null;
    }
}
