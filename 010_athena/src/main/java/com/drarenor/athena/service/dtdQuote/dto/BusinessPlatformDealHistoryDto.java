/*
 * Lombok data carrier holding only an application string.
 */
package com.drarenor.athena.service.dtdQuote.dto;

import lombok.Data;

@Data
public class BusinessPlatformDealHistoryDto {
    private String application;
}
