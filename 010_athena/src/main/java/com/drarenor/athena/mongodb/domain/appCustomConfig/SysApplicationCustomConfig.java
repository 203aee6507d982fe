/*
 * Holds an application's list of custom controls with its code, name and tenant; equality skips
 * MongoBaseDto's fields because callSuper is false.
 */
package com.drarenor.athena.mongodb.domain.appCustomConfig;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class SysApplicationCustomConfig extends MongoBaseDto {
    private String id;
    private String adpCode;
    private List<CustomControlRes> customControl;
    private String name;
    private String adpTenantId;
}
