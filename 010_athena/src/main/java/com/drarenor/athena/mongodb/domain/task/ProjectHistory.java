package com.drarenor.athena.mongodb.domain.task;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A published version (adpVersion) of a project.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Document(collection = "projectHistory")
public class ProjectHistory extends Project {
}
