package com.drarenor.athena.proxy;

/**
 * Checks the current user's function permission on a resource before a change is made.
 */
public interface TemplateService {

    /**
     * Throws when the current user lacks any of the actions (":*" = every action) on the resource.
     */
    void validateAuthWithTemplate(String resourceId, String[] actions, String resourceType);
}
