/*
 * Declares no fields of its own and carries only what the Mongo base DTO defines.
 */
package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Because callSuper is false and there are no own fields, equals treats any two instances as
 * equal.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class SystemInfo extends MongoBaseDto {


}
