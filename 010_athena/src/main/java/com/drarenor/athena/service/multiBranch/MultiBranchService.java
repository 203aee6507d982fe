/*
 * Declares the operations on application branches, with no state of its own. It covers reading
 * branch records for an application and creating a branch from a checkout request. It also covers
 * importing, recovering and deleting data by data file id, application and branch, writing the
 * database to a local path, and checking and migrating page designs.
 */
package com.drarenor.athena.service.multiBranch;

import com.drarenor.athena.dto.archive.ApplicationData;
import com.drarenor.athena.dto.archive.CheckoutDto;
import com.drarenor.athena.dto.archive.MigrationCheckoutDto;
import com.drarenor.athena.mongodb.domain.system.SysBranchCollection;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import java.util.List;

public interface MultiBranchService {
    List<AppBranchPO> getBranchInfo(String application);

    void createNewBranch(CheckoutDto checkoutDto);

    void importDataToBranch(String dataFileId, String application, String branch);

    /**
     * Unlike the other operations, this one declares a checked Exception, so callers must handle
     * or rethrow it.
     */
    void syncDBToFolder(String application, String localPath, String branch) throws Exception;

    ApplicationData getApplicationData(List<SysBranchCollection> sysBranchCollections, String application, String simpleName, String identifier, String numIdentifier);

    Boolean checkPageDesignCanMig(MigrationCheckoutDto checkoutDto);

    void migrationPageDesign(MigrationCheckoutDto checkoutDto);

    void recoveryApplication(String dataFileId, String application, String branch);

    void deleteApplication(String application);

    void recoveryTempApplication(String dataFileId, String application, String branch);

    void deleteApplicationByBranch(String code, String branch);
}
