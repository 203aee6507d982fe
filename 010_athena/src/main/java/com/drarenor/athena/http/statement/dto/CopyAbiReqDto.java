/*
 * Body of an ABI copy request, naming the application under the key app_id.
 */
package com.drarenor.athena.http.statement.dto;

import lombok.Data;

@Data
public class CopyAbiReqDto {
    private String app_id;
}
