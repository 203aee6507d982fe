/*
 * Mechanism of an application in a mechanism group, listing the codes of the mechanisms it depends
 * on; objectId is the @Id.
 */
package com.drarenor.athena.mongodb.domain.mechanism;

import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Id;

@Data
public class Mechanism {
    private String application;
    private String code;
    private List<String> dependMechanismCodes;
    private String mechanismGroupCode;
    @Id
    private String objectId;
    private String paradigm;
}
