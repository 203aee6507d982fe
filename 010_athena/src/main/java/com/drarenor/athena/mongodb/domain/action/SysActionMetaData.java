package com.drarenor.athena.mongodb.domain.action;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A platform (system) action: the same shape as an application's action, kept in its own collection.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SysActionMetaData extends ActionMetaData {

}
