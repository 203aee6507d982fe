/*
 * Pairs a mechanism group, by code and name, with its mechanisms. Builder, no-argument and
 * all-argument constructors are generated. The list field is named Mechanisms, so its builder
 * method is Mechanisms(...) and its getter is getMechanisms().
 */
package com.drarenor.athena.dto.mechanism;

import com.drarenor.athena.mongodb.domain.mechanism.Mechanism;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A mechanism group of an application with its mechanisms.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MechanismGroupAndMechanismDto {
    private String mechanismGroupCode;
    private String mechanismGroupName;
    private List<Mechanism> Mechanisms;
}
