/*
 * Declares no fields, so instances carry no data of their own.
 */
package com.drarenor.athena.domain.tbb;

import lombok.Data;

@Data
public class SyncTbbRequest {

}
