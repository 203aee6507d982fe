/*
 * Marks an activity as a favourite of a user in a tenant, with its create and update times.
 */
package com.drarenor.athena.mongodb.domain.activity;

import java.util.Date;

import lombok.Data;

@Data
public class FavouriteActivity {
    private String application;
    private String category;
    private String code;
    private Date createTime;
    private String tenantId;
    private String type;
    private Date updateTime;
    private Long userId;
}
