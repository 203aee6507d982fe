/*
 * Deletes an application's ABI reports as one step of the deletion flow that
 * AbstractDeletionHandler runs. doDeleteExecute first looks for ABI statement activities stored
 * for the application. Only if some exist does it resolve the caller's tenant and ask the
 * statement service to confirm the report and delete it. The validation and backup hooks are
 * empty, so only deleteExecute does real work here.
 */
package com.drarenor.athena.service.applicationHandler.handler;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.constant.StatementConstant;
import com.drarenor.athena.enums.DeleteApplicationProcessEnum;
import com.drarenor.athena.http.StatementServiceApiHelper;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.activity.impl.ActivityConfigsServiceImpl;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AbiReportDeleteHandler extends AbstractDeletionHandler {
    @Autowired
    private StatementServiceApiHelper statementServiceApiHelper;
    @Autowired
    private Neo4jActivityService neo4jActivityService;
    @Autowired
    private ActivityConfigsServiceImpl activityConfigsService;

    @Override
    DeleteApplicationProcessEnum getDeleteType() {
        return DeleteApplicationProcessEnum.DELETE_ABI_REPORT;
    }

    @Override
    protected void doDeleteExecute(Application application) {
        log.info("开始删除ABI报表，当前应用code为:{}", application.getCode());
        // Activities are matched by application code, the ABI pattern constant and the fixed
        // category "ABI-STATEMENT". An empty or null result skips every remote call below.
        List<Neo4jActivity> lists = neo4jActivityService.findByApplicationAndPatternAndCategory(application.getCode(),
                StatementConstant.getPATTERN_ABI(), "ABI-STATEMENT");
        if (CollectionUtils.isEmpty(lists)) {
            log.warn("当前应用 {} 下没有ABI报表，删除操作已跳过", application.getCode());
            // 没有ABI报表时直接返回
            return;
        }

        // The IAM token of the current thread drives both the tenant lookup and the statement
        // service calls, so it has to be present on the calling thread.
        String token = CurThreadInfoUtils.getIamToken();
        // 获取租户信息
        JSONObject tenantInfo = activityConfigsService.getIsvCodeAndTenantId(token);
        String isvCode = tenantInfo.getString("isvCode");
        String tenantId = tenantInfo.getString("tenantId");
        // 校验abi是否存在
        if (statementServiceApiHelper.hasAbiReport(isvCode, token, tenantId, application.getCode())) {
            // 删除abi
            statementServiceApiHelper.deleteAbiStatement(token, isvCode, application.getCode(), tenantId);
        }
    }

    @Override
    protected void doValidateExecute(Application application) {

    }

    @Override
    protected void doBackup(Application application) {
    }
}
