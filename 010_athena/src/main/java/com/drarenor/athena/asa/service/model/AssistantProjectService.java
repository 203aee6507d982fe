/*
 * Looks up an assistant project by its code and deletes everything held for an application, given
 * the caller's token.
 */
package com.drarenor.athena.asa.service.model;

import com.drarenor.athena.asa.domain.model.AssistantProject;

public interface AssistantProjectService {
    AssistantProject findByProjectCode(String projectCode);

    void deleteApplication(String application, String token);
}
