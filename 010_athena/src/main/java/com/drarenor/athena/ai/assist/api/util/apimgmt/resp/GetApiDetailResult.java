/*
 * Holds the result of an API-detail call: a status code, its description and the detail payload,
 * as a serializable Lombok bean.
 */
package com.drarenor.athena.ai.assist.api.util.apimgmt.resp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(value = {"uuid", "profile", "duration"})
public class GetApiDetailResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private int status;
    private String statusDescription;
    private ApiDetailData response;
}
