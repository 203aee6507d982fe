/*
 * Adds extendedFields and masterFromDataSourceName to Dsl; equals and hashCode ignore the
 * inherited Dsl fields.
 */
package com.drarenor.athena.domain.dsl;

import com.drarenor.athena.domain.form.StateManagement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class DslDto extends Dsl {

    private StateManagement extendedFields;


    private Boolean masterFromDataSourceName;



}
