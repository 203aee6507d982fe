/*
 * Mix-in for the body mapper that tags each Throwable with a sequential integer id under "@p_id"
 * and writes repeats as references.
 */
package com.navercorp.pinpoint.yittrace.codec.jackson;

import com.fasterxml.jackson.yittrace.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.yittrace.annotation.ObjectIdGenerators;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@p_id")
public interface RecordIdentityInfo {

}
