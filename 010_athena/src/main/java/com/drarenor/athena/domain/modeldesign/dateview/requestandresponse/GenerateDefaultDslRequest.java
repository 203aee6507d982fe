/*
 * Request bean pairing an application and category with GenerateDefaultDsl entries; Lombok @Data
 * generates its accessors.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import java.util.List;

import lombok.Data;

@Data
public class GenerateDefaultDslRequest {

    private String application;

    private String category;

    List<GenerateDefaultDsl> dataSourceList;

}
