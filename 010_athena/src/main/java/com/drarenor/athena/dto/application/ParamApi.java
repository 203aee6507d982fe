/*
 * The field descriptions of an application parameter, with the API addresses used to query and
 * update it.
 */
package com.drarenor.athena.dto.application;

import java.util.List;

import lombok.Data;

@Data
public class ParamApi {
    private List<FieldDescriptionDto> paramDescription;
    private String queryApi;
    private String updateApi;
}
