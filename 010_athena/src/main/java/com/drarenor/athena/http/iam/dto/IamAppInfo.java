/*
 * An IAM application: its sid, token, secret and whether it is on sale.
 */
package com.drarenor.athena.http.iam.dto;

import lombok.Data;

@Data
public class IamAppInfo {
    private String appToken;
    private Boolean onSale;
    private String sid;
    private String appSecret;
}
