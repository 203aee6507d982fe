/*
 * Links a tag (tagId) to a resource by id and content under a namespace path for a tenant, with
 * source, device type and extra info kept in a fastjson object.
 */
package com.drarenor.athena.mongodb.domain.tag;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaggingData {
    private Long id;
    private String namespacePath;
    private String resourceContent;
    private String resourceId;
    private Long tagId;
    private String tenantId;
    private String source;
    private String deviceType;
    private JSONObject extendedInfo;
}
