/*
 * Template base for the steps of deleting an application. Each concrete handler names its step
 * through getDeleteType and fills in the doValidateExecute, doBackup and doDeleteExecute hooks.
 * The final methods validate, backup and deleteExecute wrap a hook in the same sequence: insert a
 * "start" detail record, run the hook, insert a "success" record with the elapsed milliseconds,
 * then publish progress to Redis under a key built from the application code and the deletion
 * number. On any exception, failExecute records the failure and sets that key to -1, and the
 * exception is rethrown.
 */
package com.drarenor.athena.service.applicationHandler.handler;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ValidateException;
import com.drarenor.athena.dao.mongodao.DeleteApplicationDetailMongoDao;
import com.drarenor.athena.enums.DeleteApplicationProcessEnum;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.DeleteApplicationDetail;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.application.ApplicationConfigService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractDeletionHandler {

    @Autowired
    protected RedisService redisService;
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;
    @Autowired
    protected ApplicationConfigService applicationConfigService;
    /**
     * Injected through the setter below. It stores the start and success detail records, while
     * failure records go through mongoPrimaryRepositoryDecorator instead.
     */
    private DeleteApplicationDetailMongoDao deleteApplicationDetailMongoDao;

    @Autowired
    public void setDeleteApplicationDetailMongoDao(DeleteApplicationDetailMongoDao deleteApplicationDetailMongoDao) {
        this.deleteApplicationDetailMongoDao = deleteApplicationDetailMongoDao;
    }

    /**
     * 删除的步骤
     * @return
     */
    DeleteApplicationProcessEnum getDeleteType(){
        // The base returns null. Every handler overrides this, because the start and end log
        // content and calculateProgress read the returned step's content and ordinal.
        return null;
    };

    // 抽象方法，子类必须实现
    protected abstract void doDeleteExecute(Application application);

    protected abstract void doValidateExecute(Application application);

    protected abstract void doBackup(Application application);

    // 公共方法，包含固定逻辑和抽象方法调用
    public final void deleteExecute(Application application, String deleteNo) {
        // Captured before the start record, so executeTimeMills on the success or failure entry
        // covers the log inserts as well as the hook.
        long startTime = System.currentTimeMillis();
        try {
            // 公共逻辑
            saveDeleteLogDetailPre(application, deleteNo);
            // 调用子类实现的方法
            doDeleteExecute(application);
            // 保存删除日志的结束时间
            saveValidateDetailPost(application, deleteNo, startTime);
            // Progress is written only after the success record, so a step that throws never
            // advances the stored progress. Type 3 below tells failExecute that this was the
            // delete phase.
            processExecute(application, deleteNo);
        } catch (Exception e) {
            // 异常处理
            failExecute(application, deleteNo, e,3, startTime);
            throw new BusinessException(e);
        }
    }

    public final void backup(Application application, String deleteNo) {
        long startTime = System.currentTimeMillis();
        try {
            // 公共逻辑
            saveDeleteLogDetailPre(application, deleteNo);
            // 调用子类实现的方法
            doBackup(application);
            // 保存删除日志的结束时间
            saveValidateDetailPost(application, deleteNo, startTime);
            // A failed backup reports type 2. This records the failure and sets progress to -1 but
            // leaves the application's delete status unchanged.
            processExecute(application, deleteNo);
        } catch (Exception e) {
            // 异常处理
            failExecute(application, deleteNo, e,2, startTime);
            throw new BusinessException(e);
        }
    }

    public void processExecute(Application application, String deleteNo){
        // Uses the same key format as failExecute, so a failure overwrites the last progress value
        // with -1 for the same application and deletion number.
        String key = "ATHENA_DEPLOYER_DELETE_PROCESS:"
                + application.getCode()
                + ":"
                + deleteNo;
        redisService.set(key, calculateProgress().doubleValue(), 3600L);
    }

    public final void validate(Application application, String deleteNo) {
        long startTime = System.currentTimeMillis();
        try {
            // 公共逻辑
            saveDeleteLogDetailPre(application, deleteNo);
            // 调用子类实现的方法
            doValidateExecute(application);
            // 保存删除日志的结束时间
            saveValidateDetailPost(application, deleteNo, startTime);
            processExecute(application, deleteNo);
        } catch (Exception e) {
            // 异常处理
            failExecute(application, deleteNo, e, 1, startTime);
            // Validation failures surface as ValidateException carrying only the message. The
            // other phases instead wrap the whole exception in BusinessException.
            throw new ValidateException(e.getMessage());
        }
    }

    /**
     * 保存删除日志详情预处理
     * @param application
     * @param deleteNo 删除流水号
     */

    protected void saveDeleteLogDetailPre(Application application, String deleteNo) {
        DeleteApplicationDetail deleteApplicationDetail = new DeleteApplicationDetail();
        deleteApplicationDetail.setApplicationCode(application.getCode())
                .setDeleteNo(deleteNo)
                .setTime(new Date())
                .setResult("start")
                .setContent("开始" + this.getDeleteType().getContent());
        deleteApplicationDetailMongoDao.insert(deleteApplicationDetail);
    }

    /**
     * 保存删除日志详情后处理
     * @param application
     * @Param deleteNo 删除流水号
     * @param startTime 开始时间
     */
    public void saveValidateDetailPost(Application application, String deleteNo, long startTime) {
        DeleteApplicationDetail deleteApplicationDetail = new DeleteApplicationDetail();
        deleteApplicationDetail.setApplicationCode(application.getCode())
                .setContent(this.getDeleteType().getContent() + "结束")
                .setDeleteNo(deleteNo)
                .setExecuteTimeMills(calculateExecutionTime(startTime))
                .setResult("success")
                .setTime(new Date());
        deleteApplicationDetailMongoDao.insert(deleteApplicationDetail);
    }

    /**
     * 计算执行时间
     *
     * @param startTime 开始时间
     * @return 执行时间（毫秒）
     */
    protected long calculateExecutionTime(long startTime) {
        long endTime = System.currentTimeMillis();
        return endTime - startTime;
    }
    /**
     * 计算删除进度
     * 根据当前删除阶段的类型，计算应用删除进度。
     *
     * @return 删除进度
     */
    protected BigDecimal calculateProgress() {
        // Progress is the step's one-based position in DeleteApplicationProcessEnum divided by the
        // number of constants, floored to two decimals. For example, with eight constants and
        // ordinal 2 it is 3/8 = 0.375, stored as 0.37. The last constant gives 1.00.
        BigDecimal currentStep = new BigDecimal(this.getDeleteType().ordinal() + 1); // 当前删除阶段的序号+1（因为序号从0开始）

        BigDecimal totalProgress = currentStep.divide(
                new BigDecimal(DeleteApplicationProcessEnum.values().length),
                2,
                RoundingMode.FLOOR);

        return totalProgress;
    }

    /**
     * 失败执行
     * @param application
     * @param deleteNo
     * @param e
     * @param type
     * @param startTime
     */
    public void failExecute(Application application, String deleteNo, Exception e, int type, long startTime) {
        String key = "ATHENA_DEPLOYER_DELETE_PROCESS:"
                + application.getCode()
                + ":"
                + deleteNo;
        DeleteApplicationDetail deleteApplicationDetail = new DeleteApplicationDetail()
                .setApplicationCode(application.getCode())
                .setDeleteNo(deleteNo)
                .setExecuteTimeMills(calculateExecutionTime(startTime))
                .setErrorStack(JSON.parseArray(JSON.toJSONString(e.getStackTrace())))
                .setCause(e.toString())
                .setErrorMessage(e.getMessage())
                .setResult("fail")
                .setTime(new Date());
        mongoPrimaryRepositoryDecorator.insert(deleteApplicationDetail);
        // -1 marks the deletion as failed for anyone reading the progress key. It uses the same
        // 3600 expiry argument as the progress value.
        redisService.set(key, -1, 3600L);
        // Only a failed delete phase (type 3) marks the application itself: delete status
        // "deleteFailed" and delete order 4, saved back. Validation (1) and backup (2) failures
        // leave the application untouched.
        if (type == 3) {
            application.setDeleteStatus("deleteFailed");
            application.setDeleteOrder(4);
            mongoPrimaryRepositoryDecorator.save(application);
        }
    }



}
