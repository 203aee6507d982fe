/*
 * Mutable entity base that adds tenant, plugin and plugin-instance identifiers to the fields of
 * BaseEntity; Lombok's @Data generates its accessors, equals and hashCode.
 */
package com.drarenor.athena.mongodb.domain.mechanism.capacity.base;

import java.util.Map;

import lombok.Data;

/**
 * @描述 对象基类
 */
@Data
public class TenantObject extends BaseEntity{

    /**
     * 租户ID
     */
    private String tenantId;

    private String eocId;

    /**
     * mechanism_id
     */
    private String pluginId;

    /**
     * mechanism_instance_id
     */
    private String pluginInstanceId;

    /**
     * Boxed Boolean, so an unset value is null rather than false.
     */
    private Boolean userEdit;

    private Map<String,String> eocInfo;
}
