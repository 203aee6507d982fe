/*
 * Empty data class with no stored fields.
 */
package com.drarenor.athena.mongodb.domain.task;

import lombok.Data;

@Data
public class InputData {

}
