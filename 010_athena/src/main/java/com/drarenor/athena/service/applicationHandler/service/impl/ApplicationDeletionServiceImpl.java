/*
 * Starts, tracks and reports application deletions, and makes timestamped copies of applications.
 * deleteApplication rejects an unknown application or one already marked "deleting", creates a run
 * number and seeds its Redis progress. It then runs every handler synchronously in the calling
 * thread. queryDeleteLogDetail and queryDeleteProgress read back what was written under that
 * application code and run number. tempCopyApp hands the copy work to
 * ApplicationService.copyApplication.
 */
package com.drarenor.athena.service.applicationHandler.service.impl;

import cn.hutool.core.util.IdUtil;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dto.application.ApplicationCopyDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.DeleteApplicationDetail;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.applicationHandler.dto.QueryDeleteLogAndProcessDto;
import com.drarenor.athena.service.applicationHandler.service.ApplicationDeletionService;
import com.drarenor.athena.service.applicationHandler.handler.AbiReportDeleteHandler;
import com.drarenor.athena.service.applicationHandler.handler.AbstractDeletionHandler;
import com.drarenor.athena.service.applicationHandler.handler.ActionMetaDataDeleteHandler;
import com.drarenor.athena.service.applicationHandler.handler.BackUpApplication;
import com.drarenor.athena.service.applicationHandler.handler.CacAndIamDeleteHandler;
import com.drarenor.athena.service.applicationHandler.handler.DeploySpecialDeleteHandler;
import com.drarenor.athena.service.applicationHandler.handler.DesignDeleteHandler;
import com.drarenor.athena.service.applicationHandler.handler.KmDeleteHandler;
import com.drarenor.athena.service.applicationHandler.handler.MessageCenterDeleteHandler;
import com.drarenor.athena.service.applicationHandler.handler.ModelDeleteHandler;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Runs the deletion handlers one after another, each one validate, back up, delete, in the order of
 * DeleteApplicationProcessEnum: the backup first, the outside services next, the design data (Mongo
 * collections and MySQL rows) last. Each handler logs its steps as DeleteApplicationDetail records
 * and stores the progress in Redis under ATHENA_DEPLOYER_DELETE_PROCESS:{code}:{deleteNo}.
 */
@Slf4j
@Service
public class ApplicationDeletionServiceImpl implements ApplicationDeletionService {

    /**
     * Prefix of the progress key. Writes and reads both append code + ":" + deleteNo, so the key
     * layout must match the one the handlers use.
     */
    static final String DELETE_PROCESS_KEY = "ATHENA_DEPLOYER_DELETE_PROCESS:";

    @Autowired
    private ApplicationMongoDao applicationMongoDao;
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;
    @Autowired
    private RedisService redisService;
    @Autowired
    private ApplicationService applicationService;

    @Autowired
    private BackUpApplication backUpApplication;
    @Autowired
    private CacAndIamDeleteHandler cacAndIamDeleteHandler;
    @Autowired
    private DeploySpecialDeleteHandler deploySpecialDeleteHandler;
    @Autowired
    private ActionMetaDataDeleteHandler actionMetaDataDeleteHandler;
    @Autowired
    private AbiReportDeleteHandler abiReportDeleteHandler;
    @Autowired
    private MessageCenterDeleteHandler messageCenterDeleteHandler;
    @Autowired
    private KmDeleteHandler kmDeleteHandler;
    @Autowired
    private ModelDeleteHandler modelDeleteHandler;
    @Autowired
    private DesignDeleteHandler designDeleteHandler;

    @Override
    public String deleteApplication(String code) {
        Application application = applicationMongoDao.selectByCode(code);
        if (application == null) {
            throw new BusinessException("应用不存在: " + code);
        }
        // Blocks a second run while one is marked in progress. Other statuses, such as
        // deleteFailed, may start a new run.
        if ("deleting".equals(application.getDeleteStatus())) {
            throw new BusinessException("应用正在删除中: " + code);
        }
        // hutool's fastSimpleUUID gives a 32-character hex id without dashes. It tags this run in
        // Redis and in the detail records.
        String deleteNo = IdUtil.fastSimpleUUID();
        // Progress starts at 0, and this entry expires after 3600 seconds. After that,
        // queryDeleteProgress reads null unless the key has been written again.
        redisService.set(DELETE_PROCESS_KEY + code + ":" + deleteNo, 0, 3600L);
        log.info("开始删除应用 {}, 删除流水号 {}", code, deleteNo);
        // Backup comes first, so its copy is taken before any handler deletes anything. Reordering
        // this list changes what the backup still sees.
        List<AbstractDeletionHandler> handlers = List.of(backUpApplication, cacAndIamDeleteHandler, deploySpecialDeleteHandler,
                actionMetaDataDeleteHandler, abiReportDeleteHandler, messageCenterDeleteHandler, kmDeleteHandler,
                modelDeleteHandler, designDeleteHandler);
        // Ensures the status is saved only once, just before the first deleteExecute. The backup
        // handler's validate and backup therefore run while the application still has its old
        // status.
        boolean deleting = false;
        // Each handler validates and backs up right before its own delete; the validations are not
        // all run up front. An exception from any step leaves the loop and propagates. Later
        // handlers do not run, and the caller gets no run number.
        for (AbstractDeletionHandler handler : handlers) {
            handler.validate(application, deleteNo);
            handler.backup(application, deleteNo);
            if (!deleting) {
                // From the first delete step on, the application is out of the lists; a failing
                // delete step marks it deleteFailed (order 4), so the deletion can be run again.
                application.setDeleteStatus("deleting");
                // Order 3 goes with "deleting"; the handlers set order 4 for a failure.
                application.setDeleteOrder(3);
                mongoPrimaryRepositoryDecorator.save(application);
                deleting = true;
            }
            handler.deleteExecute(application, deleteNo);
        }
        return deleteNo;
    }

    @Override
    public List<DeleteApplicationDetail> queryDeleteLogDetail(QueryDeleteLogAndProcessDto dto) {
        // All detail records of one run: the application code and the run number must both match.
        Query query = new Query(Criteria.where("applicationCode").is(dto.getApplicationCode())
                .and("deleteNo").is(dto.getDeleteNo()));
        // In the order written: a fail record has no time.
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        return mongoPrimaryRepositoryDecorator.find(query, DeleteApplicationDetail.class);
    }

    @Override
    public Object queryDeleteProgress(QueryDeleteLogAndProcessDto dto) {
        // Returns the raw Redis value, or null for an unknown or expired key.
        return redisService.get(DELETE_PROCESS_KEY + dto.getApplicationCode() + ":" + dto.getDeleteNo());
    }

    @Override
    public String tempCopyApp(String code) {
        Application source = applicationService.getApplication(code);
        if (source == null) {
            throw new BusinessException("应用不存在: " + code);
        }
        // The copy's code is the source code plus "_bak" and 14 digits running from year down to
        // seconds. Two copies of one application within the same second get the same code.
        String copyCode = code + "_bak" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        Application copy = new Application();
        // Spring's BeanUtils copies property references, so collections are shared with the
        // source. objectId is cleared so the copy does not carry the source's id.
        BeanUtils.copyProperties(source, copy);
        copy.setObjectId(null);
        copy.setCode(copyCode);
        ApplicationCopyDto applicationCopyDto = new ApplicationCopyDto();
        // targetApplication is the application copied from (see ApplicationDataManageServiceImpl.copyApplication).
        applicationCopyDto.setTargetApplication(code);
        applicationCopyDto.setApplication(copy);
        applicationService.copyApplication(applicationCopyDto);
        return copyCode;
    }
}
