/*
 * Maps the applicationServiceCode collection; each document binds one service code to an
 * application under a tenant. It offers both a no-arg and an all-args constructor, and objectId is
 * the Mongo id.
 */
package com.drarenor.athena.domain.modeldesign;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A backend service code an application is bound to, per tenant.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@Document("applicationServiceCode")
public class ApplicationServiceCode extends MongoBaseDto {
    @Id
    private String objectId;
    private String application;
    private String serviceCode;
    private String adpTenantId;
}
