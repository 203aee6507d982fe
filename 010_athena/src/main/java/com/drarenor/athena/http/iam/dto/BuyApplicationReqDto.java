package com.drarenor.athena.http.iam.dto;

/**
 * Carried as JSON between athena and the deploy service; athena reads none of its fields.
 */
public class BuyApplicationReqDto {
}
