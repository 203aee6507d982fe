/*
 * Backs up an application's data before deletion, producing one archive per active branch.
 * doBackup lists the branches not marked abandoned, newest first, and exports each branch's
 * database data to a local folder for the current day. Each folder is zipped and uploaded to DMC,
 * and the returned file id is recorded in Mongo together with the day and branch. This runs only
 * through the base backup method; the delete and validate hooks do nothing.
 */
package com.drarenor.athena.service.applicationHandler.handler;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.BackupDeleteAppDataMongoDao;
import com.drarenor.athena.enums.DeleteApplicationProcessEnum;
import com.drarenor.athena.mongodb.domain.BackupDeleteAppData;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.repository.AppBranchMapper;
import com.drarenor.athena.service.archive.ArchiveService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.utils.SafeFileUtils;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BackUpApplication extends AbstractDeletionHandler {

    @Autowired
    private AppBranchMapper appBranchMapper;
    @Autowired
    private ArchiveService archiveService;
    @Autowired
    private DmcService dmcService;
    private BackupDeleteAppDataMongoDao backupDeleteAppDataMongoDao;

    @Autowired
    public void setBackupDeleteAppDataMongoDao(BackupDeleteAppDataMongoDao backupDeleteAppDataMongoDao) {
        this.backupDeleteAppDataMongoDao = backupDeleteAppDataMongoDao;
    }

    @Override
    DeleteApplicationProcessEnum getDeleteType() {
        return DeleteApplicationProcessEnum.AUTO_BACKUP;
    }

    @Override
    protected void doDeleteExecute(Application application) {
        //备份不需要删除操作
    }

    @Override
    protected void doValidateExecute(Application application) {
        //备份不需要校验操作
    }

    @Override
    protected void doBackup(Application application) {
        log.info("开始备份数据，当前应用code为:{}", application.getCode());
        String code = application.getCode();
        // The yyyyMMdd day stamp appears both in the folder path and as bakDate, so backup records
        // and folders are grouped per day.
        String toDay = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        List<AppBranchPO> appBranches = appBranchMapper.selectList(new QueryWrapper<AppBranchPO>()
                .eq("abandon", 0)
                .eq("application", code)
                .orderByDesc("create_time"));
        for (AppBranchPO appBranch : appBranches) {
            String branchName = appBranch.getName();
            // The path combines the day, the application code and the branch name, so each branch
            // of an application exports to its own folder.
            String localPath = "/usr/local/bak/" + File.separator + toDay + File.separator + code + File.separator+ branchName;
            File dataFileZip = null;

            try {
                // 复制数据库文件到本地
                archiveService.syncDBToFolderOfExtra(code, localPath, branchName);
                File file = SafeFileUtils.createFile(localPath);
                // If the export produced no folder, the branch is skipped. The finally block still
                // runs for it and deletes the path.
                if (!file.exists()) {
                    continue;
                }
                // A random UUID names each archive, so archives from different branches or runs do
                // not share a file name.
                String dataZipPath = StrUtil.format("/usr/local/bak/{}.zip", IdUtil.fastSimpleUUID());
                dataFileZip = ZipUtil.zip(localPath, dataZipPath, false);
                // 上传到DMC
                String dataFileId = dmcService.uploadFile2Dmc(dataFileZip);
                // 记录备份信息
                BackupDeleteAppData backupDeleteAppData = new BackupDeleteAppData();
                backupDeleteAppData.setBakDate(toDay);
                backupDeleteAppData.setDataFileId(dataFileId);
                backupDeleteAppData.setApplication(code);
                backupDeleteAppData.setBranchName(branchName);
                backupDeleteAppData.setBakTime(new Date());
                backupDeleteAppDataMongoDao.insert(backupDeleteAppData);
            } catch (Exception e) {
                // A failure stops the remaining branches and is rethrown, and the base backup
                // method then records a type 2 failure. Branches already uploaded keep their Mongo
                // records.
                log.error("应用{}分支{}备份失败", code, branchName, e);
                throw new BusinessException("应用备份失败: " + e.getMessage(), e);
            } finally {
                // 清理本地数据目录和压缩文件
                FileUtil.del(localPath);
                if (dataFileZip != null) {
                    FileUtil.del(dataFileZip);
                }
            }
        }

    }
}
