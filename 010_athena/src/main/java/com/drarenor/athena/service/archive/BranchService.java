package com.drarenor.athena.service.archive;

import com.drarenor.athena.mysql.domain.archive.BranchPO;

import java.util.List;

public interface BranchService {

    /**
     * Every design branch that has a database.
     */
    List<BranchPO> getAllBranches();
}
