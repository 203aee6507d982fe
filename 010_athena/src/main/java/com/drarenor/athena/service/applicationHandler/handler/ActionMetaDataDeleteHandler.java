/*
 * Removes the API metadata registered for an application, as its step in the deletion flow.
 * doDeleteExecute reads the application's action metadata from Mongo and turns each entry's
 * service name into an API entry. It then sends the whole list in one delete request, authorised
 * by both the caller's token and an integration token for the caller's tenant. The validation and
 * backup hooks do nothing.
 */
package com.drarenor.athena.service.applicationHandler.handler;

import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.domain.pagedesign.ActionMetaDataToApimgmtInfo;
import com.drarenor.athena.enums.DeleteApplicationProcessEnum;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class ActionMetaDataDeleteHandler extends AbstractDeletionHandler {

    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;
    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;
    @Autowired
    private ModuleConfig moduleConfig;

    @Override
    DeleteApplicationProcessEnum getDeleteType() {
        return DeleteApplicationProcessEnum.DELETE_API;
    }

    @Override
    protected void doDeleteExecute(Application application) {
        log.info("开始删除api元数据，当前应用code为: {}", application.getCode());
        String code = application.getCode();

        String token = CurThreadInfoUtils.getIamToken();
        // The tenant is resolved from the caller's token before the metadata lookup, so this call
        // happens even when there turns out to be nothing to delete.
        String tenantId = tenantService.getTenantByToken(token);
        List<ActionMetaData> actionMetaDataList = actionMetadataMongoDao.findByAdpApplication(code);
        if (CollectionUtils.isEmpty(actionMetaDataList)) {
            log.warn("未找到与应用code为 {} 相关的元数据，删除操作将被跳过。", code);
            return;
        }
        // Only the service name is copied, and each one becomes an API name in the request. For
        // example, three metadata records yield an apiList of three names.
        List<ActionMetaDataToApimgmtInfo> apiList = actionMetaDataList.stream().map(actionMetaData -> {
            ActionMetaDataToApimgmtInfo actionMetaDataInfo = new ActionMetaDataToApimgmtInfo();
            actionMetaDataInfo.setApiName(actionMetaData.getServiceName());
            return actionMetaDataInfo;
        }).collect(Collectors.toList());

        ActionMetaDataToApimgmtInfo deleteActionMetaDataInfo = new ActionMetaDataToApimgmtInfo();
        deleteActionMetaDataInfo.setApiList(apiList);

        // The integration token is requested from the configured IAM domain for the caller's
        // tenant. It is passed to the delete call together with the user token.
        String apimgmtIntegrationToken = iamServiceApiHelper.getIntegrationToken(moduleConfig.getIam().getDomain(),
                tenantId);
        deployServiceApiHelper.deleteActionMetaData(tenantId, token, apimgmtIntegrationToken, deleteActionMetaDataInfo);
    }

    @Override
    protected void doValidateExecute(Application application) {
        // 没有操作

    }

    @Override
    protected void doBackup(Application application) {

    }
}
