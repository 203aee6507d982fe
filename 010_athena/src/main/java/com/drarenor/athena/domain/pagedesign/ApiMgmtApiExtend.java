/*
 * Lombok data holder with one string field for an API's model application category.
 */
package com.drarenor.athena.domain.pagedesign;

import lombok.Data;

@Data
public class ApiMgmtApiExtend {
    private String modelApplication; //B类分类 businessCenter athenaComponent
}
