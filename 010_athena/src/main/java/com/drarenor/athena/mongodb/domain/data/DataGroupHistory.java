package com.drarenor.athena.mongodb.domain.data;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A published version (adpVersion, with its remark) of an application's data group.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DataGroupHistory extends DataGroup {
}
