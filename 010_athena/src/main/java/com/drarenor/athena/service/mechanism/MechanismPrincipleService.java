/*
 * Declares reading and saving of principles and their details; each read takes a code and each
 * save returns a Principle or PrincipleDetail.
 */
package com.drarenor.athena.service.mechanism;

import com.drarenor.athena.mongodb.domain.mechanism.Principle;
import com.drarenor.athena.mongodb.domain.mechanism.PrincipleDetail;

public interface MechanismPrincipleService {
    Principle getPrinciple(String code);

    PrincipleDetail getPrincipleDetail(String code);

    Principle savePrinciple(Principle principleBO);

    PrincipleDetail savePrincipleDetail(PrincipleDetail pd);
}

