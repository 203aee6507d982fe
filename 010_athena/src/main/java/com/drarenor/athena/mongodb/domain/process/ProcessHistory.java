package com.drarenor.athena.mongodb.domain.process;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A published version (adpVersion) of a process.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Document(collection = "processHistory")
public class ProcessHistory extends Process {
}
