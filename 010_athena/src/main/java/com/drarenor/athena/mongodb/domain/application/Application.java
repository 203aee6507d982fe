/*
 * A Mongo document of the application collection with Lombok accessors, plus helpers for lists
 * that are filled while listing. The add methods create their list on first use, so callers can
 * append without a null check. hasPublishAuth then reads the policies that addAuthPolicy
 * collected. Equality ignores MongoBaseDto's fields because callSuper is false.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.auth.metadata.domain.AuthorityPolicy;
import com.drarenor.athena.auth.metadata.domain.ResourceRole;
import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.FieldDescriptionDto;
import com.drarenor.athena.dto.application.ParamApi;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An application of the platform; an individual (customised) application names its standard one in
 * sourceApplicationCode.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document(collection = "application")
public class Application extends MongoBaseDto {
    /**
     * Maps objectId to the Mongo _id.
     */
    @Id
    private String objectId;
    private String code;
    private String name;
    private String description;
    private String tenantId;
    private Integer appType;
    private String appStatus;
    private String category;
    private Boolean commonApp;
    /**
     * Boxed, so it may be null; getIndividual returns the raw value, while isIndividual below maps
     * null to false.
     */
    private Boolean individual;
    private String sourceApplicationCode;
    private String individualComeFromBranch;
    private String version;
    private String appToken;
    private String appSid;
    private String appSystem;
    private List<Integer> appTypes;
    private String appSubType;
    private String appChannel;
    private String clientType;
    private String payType;
    private String billingGoodsId;
    private String deploymentType;
    private Boolean individualAll;
    private Boolean published;
    private String publishStatus;
    private Date publishTime;
    private String publishEnvVersion;
    private String publishEnvVersionDescription;
    private Boolean externalApp;
    private Boolean enableCompile;
    private String latestCompileVersion;
    private String latestCompileDescription;
    private Integer abandon;
    private Integer deleteOrder;
    private String deleteStatus;
    private String gitUrl;
    private String groupCode;
    private String groupName;
    private String briefDescription;
    private String introduction;
    private String prologue;
    private String prompt;
    private String iconName;
    private String iconBgcolor;
    private String iconUrl;
    private String iconType;
    private Map<String, MultiLanguageDTO> lang;
    private Map<String, String> tag;
    /**
     * A fastjson object, so the feature data is kept as loose JSON with no fixed shape.
     */
    private JSONObject feature;
    /**
     * Typed Object, so any stored shape maps through as is.
     */
    private Object functionModules;
    private Object moduleInfo;
    /** Per asset type (and "all"): whether its initial data was made. */
    private Map<String, Boolean> assetInitFlag = new HashMap<>();
    private List<ResourceRole> roles;
    private TenantInfo belongTenantInfo;
    private List<TenantInfo> useTenantInfos;
    private ProjectsInfo projectsInfo;
    private List<FieldDescriptionDto> manifest;
    private List<ParamApi> paramApi;
    /** Filled when listed for publishing: the compiled data of the application and the caller's policies on it. */
    private List<JSONObject> compiledDataList;
    private List<AuthorityPolicy> authorityPolicyList;

    /**
     * Null and FALSE both give false; only a stored TRUE gives true.
     */
    public boolean isIndividual() {
        return Boolean.TRUE.equals(individual);
    }

    /**
     * Creates the role list on the first call, then appends every given role; duplicates are kept.
     */
    public void addRoles(List<ResourceRole> more) {
        if (roles == null) {
            roles = new ArrayList<>();
        }
        roles.addAll(more);
    }

    /**
     * Creates the list on first use, then appends; entries stay in call order.
     */
    public void addCompileData(JSONObject compileData) {
        if (compiledDataList == null) {
            compiledDataList = new ArrayList<>();
        }
        compiledDataList.add(compileData);
    }

    /**
     * Collects the policies that hasPublishAuth checks; the list is created on first use.
     */
    public void addAuthPolicy(AuthorityPolicy policy) {
        if (authorityPolicyList == null) {
            authorityPolicyList = new ArrayList<>();
        }
        authorityPolicyList.add(policy);
    }

    /**
     * The caller may publish the application when a policy on it allows and none denies.
     */
    public boolean hasPublishAuth() {
        // Deny wins. For example, [allow, deny] gives false and [allow] gives true, while a null
        // or empty list gives false because anyMatch over nothing is false. Effects are compared
        // case-sensitively, so "Allow" counts as neither.
        return authorityPolicyList != null && authorityPolicyList.stream().noneMatch(p -> "deny".equals(p.getEffect()))
                && authorityPolicyList.stream().anyMatch(p -> "allow".equals(p.getEffect()));
    }
}
