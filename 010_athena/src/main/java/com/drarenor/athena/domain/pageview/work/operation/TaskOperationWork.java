/*
 * Declares no fields; operation kinds such as OpenWindowWork extend this base type.
 */
package com.drarenor.athena.domain.pageview.work.operation;

import lombok.Data;

@Data
public class TaskOperationWork {

}
