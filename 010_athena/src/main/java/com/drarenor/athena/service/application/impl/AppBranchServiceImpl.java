/*
 * Inserts one branch record for a new application through the relational mapper: the develop
 * branch, marked master, unlocked and not abandoned. Its short name is taken from the Mongo
 * configuration's branch-name map.
 */
package com.drarenor.athena.service.application.impl;

import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.repository.AppBranchMapper;
import com.drarenor.athena.service.application.AppBranchService;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AppBranchServiceImpl implements AppBranchService {

    @Autowired
    private AppBranchMapper appBranchMapper;

    @Autowired
    private MongodbConfig mongodbConfig;

    @Override
    public void addNewAppBranch(String application) {
        AppBranchPO appBranchPO = new AppBranchPO();
        appBranchPO.setName("develop");
        // Null when the map has no "develop" entry; the record is inserted all the same.
        appBranchPO.setSimpleName(mongodbConfig.getBranchDBNameMap().get("develop"));
        appBranchPO.setApplication(application);
        // The flags are integers: 0 for not abandoned and not locked, 1 for master.
        appBranchPO.setAbandon(0);
        appBranchPO.setIfLocked(0);
        appBranchPO.setIfMaster(1);
        appBranchPO.setCreateTime(LocalDateTime.now());
        // Reusing the creation timestamp makes the create and modify times exactly equal on a new
        // record.
        appBranchPO.setModifyTime(appBranchPO.getCreateTime());
        appBranchMapper.insert(appBranchPO);
    }
}
