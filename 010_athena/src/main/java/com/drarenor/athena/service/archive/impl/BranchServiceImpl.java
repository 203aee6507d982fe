/*
 * Builds the branch list from the configured branch-to-database map, one BranchPO per entry
 * holding the branch name and its database name.
 */
package com.drarenor.athena.service.archive.impl;

import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.mysql.domain.archive.BranchPO;
import com.drarenor.athena.service.archive.BranchService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The branches are those the Mongo settings give a database (MongodbConfig.getBranchDBNameMap),
 * sorted by name.
 */
@Service
public class BranchServiceImpl implements BranchService {

    @Autowired
    private MongodbConfig mongodbConfig;

    @Override
    public List<BranchPO> getAllBranches() {
        // Entries with a null database are skipped, and the rest are sorted by branch name in
        // String order. Example: {release: db2, develop: db1, test: null} gives develop, then
        // release.
        return mongodbConfig.getBranchDBNameMap().entrySet().stream()
                .filter(e -> e.getValue() != null)
                .sorted(Map.Entry.comparingByKey())
                .map(e -> new BranchPO(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }
}
