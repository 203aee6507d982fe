/*
 * Empty Lombok data class with no fields.
 */
package com.drarenor.athena.common.component.bo;

import lombok.Data;

@Data
public class ComponentBO {

}
