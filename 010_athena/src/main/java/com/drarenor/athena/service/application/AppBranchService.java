package com.drarenor.athena.service.application;

public interface AppBranchService {

    /**
     * Gives a new application its develop branch record (the master branch).
     */
    void addNewAppBranch(String application);
}
