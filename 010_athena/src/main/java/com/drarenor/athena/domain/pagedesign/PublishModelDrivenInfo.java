/*
 * Lists the models to publish for one service code and the target tenant ids; setters return this.
 */
package com.drarenor.athena.domain.pagedesign;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PublishModelDrivenInfo {
    private List<PublishModelDto> publishModels;
    private String serviceCode;
    private List<String> targetTenantIds;
}
