/*
 * Declares the archive operations on application design data. These cover adding, switching,
 * locking and deleting branches, merge requests and their conflicts, and syncing data between the
 * database, local folders and Git in both directions. Several sync and compile methods declare
 * throws Exception, so callers must handle checked failures.
 */
package com.drarenor.athena.service.archive;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.archive.CheckoutDto;
import com.drarenor.athena.dto.archive.CreateMergeRequestDto;
import com.drarenor.athena.dto.archive.MergeRequestResult;
import com.drarenor.athena.dto.archive.ResolveConflictsDto;
import com.drarenor.athena.mysql.domain.archive.BranchPO;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.errors.GitAPIException;

public interface ArchiveService {
    void addAppBranch(BranchPO branchPO);

    void checkoutAppBranch(CheckoutDto checkoutDto);

    void closeMergeRequest(String application);

    void compileCommonParadigmDBToFolder(Map<String,List<Map>> dataMap, String localPath) throws Exception;

    JSONObject compileSyncDBToFolder(String application, String localPath, String branch, String token) throws Exception;

    void compileSyncDBToFolderV1(String localPath, Map<String,List<String>> redundantMap) throws Exception;

    void deleteAppBranch(String name);

    MergeRequestResult getMergeRequest(String application);

    void initAppBranch();

    void initAppConfigure(String appCode, Integer appType);

    Boolean judgeIfBranchLocked(String application, String branchName);

    void mergeRequest(CreateMergeRequestDto createMergeRequestDto);

    void resolveConflicts(ResolveConflictsDto resolveConflictsDto);

    String switchBranch(String branchName);

    void syncDBToFolder(String application, String localPath, String branch) throws Exception;

    void syncDBToFolderOfExtra(String application, String localPath, String branch) throws Exception;

    void syncFolderToDB(File[] files, String application);

    void syncLocalFolderToDB(String application, String branch);

    void syncToDBFromDiffDB(String application, String sourceBranchName, String targetBranchName) throws Exception;

    /**
     * Declares JGit's checked GitAPIException rather than a general Exception, so callers of the
     * Git import path handle that type.
     */
    void syncToDBFromGit(String application, String branchName, String simpleBranchName) throws GitAPIException;
}

