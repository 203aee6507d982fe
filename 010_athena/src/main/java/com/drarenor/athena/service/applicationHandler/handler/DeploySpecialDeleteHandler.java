/*
 * Removes an application's deployment project and operations data on the deployment platform for
 * the tenant resolved from the current thread's IAM token. doDeleteExecute reads the code in the
 * delete response. Two template codes mean the platform already finished, so the result is only
 * logged. HTTP 200 hands off to a polling loop that queries the deletion result until it reports
 * success, or until a timeout read from preset data (default 300000 ms) runs out. Any other
 * outcome raises a BusinessException. The validation and backup hooks do nothing.
 */
package com.drarenor.athena.service.applicationHandler.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.DeleteAppProjectAndOpsInfoTemplate;
import com.drarenor.athena.dao.mongodao.presetData.PresetDataMongoDao;
import com.drarenor.athena.enums.DeleteApplicationProcessEnum;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.deploymentDevPlatform.DeploymentDevPlatformApiHelper;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import io.jsonwebtoken.lang.Assert;

import jakarta.annotation.Resource;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DeploySpecialDeleteHandler extends AbstractDeletionHandler {

    /**
     * Status strings compared against the execStatus field returned by the deletion-result query;
     * any other value ends polling with an error.
     */
    public static final String FAIL = "fail";
    public static final String SUCCESS = "success";
    public static final String PENDING = "pending";
    /**
     * Key of the preset-data record whose JSON value may carry an outTime in milliseconds that
     * replaces the five-minute polling limit.
     */
    public static final String PRESET_DATA_KEY = "special_delete_out_time";

    @Resource
    private DeploymentDevPlatformApiHelper deploymentDevPlatformApiHelper;

    @Resource
    private IamServiceApiHelper iamServiceApiHelper;

    @Resource
    private PresetDataMongoDao presetDataMongoDao;

    @Override
    DeleteApplicationProcessEnum getDeleteType() {
        return DeleteApplicationProcessEnum.DELETE_DEPLOY_SPECIAL;
    }


    @Override
    protected void doDeleteExecute(Application application) {
        log.info("开始删除部署专案，当前应用code为: {}", application.getCode());
        // The tenant comes from the IAM token bound to the current thread, so this must run where
        // that token is set. A null tenant info fails the assertion before any remote delete is
        // issued.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        Assert.notNull(iamTenantInfo, "获取租户信息失败");
        String tenantId = iamTenantInfo.getTenantId();
        JSONObject jsonObject = deploymentDevPlatformApiHelper.deleteAppProjectAndOpsInfo(application.getCode(), tenantId);
        Integer code = jsonObject.getInteger("code");
        // A response without a code stops here, with the full response body in both the log and
        // the exception.
        if (code == null) {
            log.error("删除部署专案返回的code为null，返回结果: {}", JSON.toJSONString(jsonObject));
            throw new BusinessException("删除部署专案返回的code为null: " + JSON.toJSONString(jsonObject));
        }
        // The two template codes mean the platform finished synchronously and only a log line is
        // written. HTTP 200 means the delete was accepted and its result must be polled. Any other
        // code, for example 500, aborts the deletion.
        if (code == DeleteAppProjectAndOpsInfoTemplate.NO_NEED_CLEAN.getCode() ||
            code == DeleteAppProjectAndOpsInfoTemplate.CLEAN_SUCCESS.getCode()) {
            // 处理不需要清理或清理成功的情况
            handleProjectDeletionResult(code, tenantId, application.getCode());
        } else if (code == HttpStatus.OK.value()) {
            // 处理接口调用正常，需要轮询查询删除的结果
            handleDeletionInProgress(application.getCode(), tenantId);
        } else {
            log.error("删除部署专案失败, 返回结果: {}", JSON.toJSONString(jsonObject));
            throw new BusinessException("删除部署专案失败: " + JSON.toJSONString(jsonObject));
        }
    }


    /**
     * 处理删除过程中的状态查询
     * @param appCode 应用代码
     */
    private void handleDeletionInProgress(String appCode, String tenantId) {
        try {
            long startTime = System.currentTimeMillis();
            long timeout = getConfiguredTimeout();
            // The deadline is checked only at the top of each pass, so a sleep begun just before
            // it can overrun by up to 10 seconds plus one query. With the default 300000 ms and
            // steady pending answers, that is roughly 30 queries spaced 10 seconds apart.
            while (System.currentTimeMillis() - startTime < timeout) {
                String execStatus = queryProjectDeletionResult(appCode, tenantId);
                switch (execStatus) {
                    case SUCCESS:
                        log.info("部署专案删除成功，appCode: {}", appCode);
                        return;
                    case FAIL:
                        log.info("删除失败，重新执行删除操作...");
                        // After a reported failure the delete is sent again after 5 seconds. Its
                        // response is not inspected, and the next pass queries the result straight
                        // away without waiting.
                        TimeUnit.SECONDS.sleep(5);
                        deploymentDevPlatformApiHelper.deleteAppProjectAndOpsInfo(appCode, tenantId);
                        break;
                    case PENDING:
                        log.info("删除操作还在处理中，appCode: {}，等待10秒后继续查询", appCode);
                        TimeUnit.SECONDS.sleep(10);
                        break;
                    default:
                        log.error("未知的执行状态: {}，appCode: {}", execStatus, appCode);
                        throw new BusinessException("未知的执行状态：" + execStatus);
                }
            }
            // Reached only when the time limit passes without a success status.
            String timeoutMsg = String.format("删除专案超时，未能在规定时间内完成删除操作，应用CODE：%s", appCode);
            log.error(timeoutMsg);
            throw new BusinessException(timeoutMsg);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            log.error("查询删除结果过程中被中断，appCode: {}", appCode, e);
            throw new BusinessException("查询删除结果过程中被中断，appCode: " + appCode, e);
        }
    }

    /**
     * 查询删除结果
     * @param appCode 应用代码
     * @return 执行状态：success、fail、pending
     */
    private String queryProjectDeletionResult(String appCode, String tenantId) {
        JSONArray deployProjectsArray = deploymentDevPlatformApiHelper.queryDeleteAppProjectAndOpsInfoResult(appCode, tenantId);
        // Only the first record's execStatus is read. A null or empty array counts as success,
        // because no deletion record is left.
        if (deployProjectsArray != null && !deployProjectsArray.isEmpty()) {
            JSONObject jsonObjectRes = deployProjectsArray.getJSONObject(0);
            return jsonObjectRes.getString("execStatus");
        } else {
            // 查询不到，说明数据都已经删除完成
            log.info("没有删除记录，默认删除成功，appCode: {}", appCode);
            return SUCCESS;
        }
    }

    /**
     * 处理项目删除结果
     * @param code 返回码code，不需要清理或清理成功
     * @param applicationCode 应用代码
     */
    private void handleProjectDeletionResult(int code, String tenantId, String applicationCode) {
        // Called only with one of the two template codes, so any code other than NO_NEED_CLEAN
        // selects CLEAN_SUCCESS. The chosen template formats the tenant and application code into
        // the log message.
        DeleteAppProjectAndOpsInfoTemplate template =
            code == DeleteAppProjectAndOpsInfoTemplate.NO_NEED_CLEAN.getCode()
                ? DeleteAppProjectAndOpsInfoTemplate.NO_NEED_CLEAN
                : DeleteAppProjectAndOpsInfoTemplate.CLEAN_SUCCESS;
        String formattedMessage = template.format(tenantId, applicationCode);
        log.info(formattedMessage);
    }

    /**
     * 获取配置的超时时间
     * @return 超时时间（毫秒）
     */
    private long getConfiguredTimeout() {
        long timeout = 300000L; // 默认5分钟
        try {
            PresetData presetData = presetDataMongoDao.selectOneByKey(PRESET_DATA_KEY);
            if (presetData != null) {
                String value = presetData.getValue();
                // The value must be a JSON object of strings. For example, {"outTime":"600000"}
                // gives a 10-minute limit. A missing or empty outTime keeps the default.
                Map<String, String> data = JSONObject.parseObject(value, new TypeReference<Map<String, String>>() {});
                String outTime = data.get("outTime");
                if (outTime != null && !outTime.isEmpty()) {
                    timeout = Long.parseLong(outTime);
                }
            }
        } catch (Exception e) {
            // Any failure while reading or parsing, such as a non-numeric outTime, is logged and
            // the default is returned. timeout is only reassigned after a successful parse, so it
            // still holds 300000 here.
            log.warn("获取超时时间配置失败，使用默认值：{}", timeout);
        }
        return timeout;
    }

    /**
     * This step needs no validation or backup, so both hooks are empty.
     */
    @Override
    protected void doValidateExecute(Application application) {
    }

    @Override
    protected void doBackup(Application application) {
    }
}
