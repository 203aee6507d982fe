/*
 * Table name lookups by application, category and service code. The Esp variant adds a code, and
 * neither method throws checked exceptions.
 */
package com.drarenor.athena.service.dataEntry;

import java.util.Set;

public interface DataEntryServiceV2 {
    Set<String> queryEspTableNamesByAppCode(String appCode, String token, String locale, String category, String serviceCode, String code);

    Set<String> queryTableNamesByAppCode(String appCode, String token, String locale, String category, String serviceCode);
}

