/*
 * Adds a data source name and extended state fields to the mobile DSL.
 */
package com.drarenor.athena.domain.dsl;

import com.drarenor.athena.domain.form.StateManagement;

import lombok.Data;

@Data
public class DslMobileDto extends DslMobile {

    private String dataSourceName;
    private StateManagement extendedFields;

}
