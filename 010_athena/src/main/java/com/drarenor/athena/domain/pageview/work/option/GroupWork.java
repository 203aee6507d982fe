/*
 * Adds no fields to ProjectOptionWork.
 */
package com.drarenor.athena.domain.pageview.work.option;

import lombok.Data;

@Data
public class GroupWork extends ProjectOptionWork {

}
