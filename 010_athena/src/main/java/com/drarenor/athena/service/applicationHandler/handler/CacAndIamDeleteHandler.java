/*
 * Deletes an application's purchase and permission data from CAC and IAM. It does this first in
 * the main environment and then in each extra environment listed in app_env_extend. In each
 * environment it fetches the tenants holding the application from CAC and logs in as each tenant
 * with the app token to delete its purchased goods. It then cascades the deletion of the
 * application in IAM. The validation and backup hooks are empty.
 */
package com.drarenor.athena.service.applicationHandler.handler;

import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.enums.DeleteApplicationProcessEnum;
import com.drarenor.athena.http.CacServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.vo.CacGoodOfTenantVo;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.IamUtil;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class CacAndIamDeleteHandler extends AbstractDeletionHandler {

    @Autowired
    private CacServiceApiHelper cacServiceApiHelper;
    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;
    @Value("${rest-url.appToken}")
    private String appToken;
    @Autowired
    private ModuleConfig moduleConfig;
    @Autowired
    private TenantService tenantService;

    @Override
    DeleteApplicationProcessEnum getDeleteType() {
        return DeleteApplicationProcessEnum.DELETE_CAC_IAM;
    }

    @Override
    protected void doDeleteExecute(Application application) {
        log.info("开始删除CAC和IAM数据，当前应用code为:{}", application.getCode());
        String code = application.getCode();
        String token = CurThreadInfoUtils.getIamToken();
        // Tenants are looked up with the caller's token against the main CAC domain. An empty or
        // null list skips the per-tenant step but not the cascade delete that follows.
        List<CacGoodOfTenantVo> tenants = cacServiceApiHelper.getTenants(code, token, appToken, moduleConfig.getCac().getDomain());
        if (!CollectionUtils.isEmpty(tenants)) {
            for (int i = 0; i < tenants.size(); i++) {
                // Each tenant gets its own IAM login with the app token, so its purchased goods
                // are deleted under that tenant's token.
                String jcToken = IamUtil.login(moduleConfig.getIam().getDomain(), tenants.get(i).getTenantId(), appToken);
                iamServiceApiHelper.deletePurchaseGoods(tenants.get(i).getTenantId(), code, jcToken, moduleConfig.getIam().getDomain());
            }
        }
        iamServiceApiHelper.cascadeDel(code, token, moduleConfig.getIam().getDomain());
        List<ModuleConfig> iamGcmExtend = moduleConfig.getApp_env_extend();
        if (!CollectionUtils.isEmpty(iamGcmExtend)) {
            log.warn("开始删除其他区iam数据");
            // 获取当前租户id
            String tenantId = tenantService.getTenantByToken(token);
            for (ModuleConfig iamGcmExtendMoudle : iamGcmExtend) {
                String domain = iamGcmExtendMoudle.getIam().getDomain();
                if (domain == null || domain.isEmpty()) {
                    // An entry without an IAM domain ends the loop, so any entries listed after it
                    // are not processed.
                    break;
                }
                // token now holds this environment's login for the caller's tenant. It replaces
                // the caller's token for the CAC lookup and the cascade delete below.
                token = IamUtil.login(domain, tenantId, appToken);
                if (token == null || StringUtils.isBlank(token)) {
                    log.warn("没有获取集成token,domain is: {} tenantId is:{}", domain, tenantId);
                    // An environment where login yields no usable token is logged and skipped, and
                    // the loop moves on to the next entry.
                    continue;
                }
                tenants = cacServiceApiHelper.getTenants(code, token, appToken, iamGcmExtendMoudle.getCac().getDomain());
                if (!CollectionUtils.isEmpty(tenants)) {
                    for (int i = 0; i < tenants.size(); i++) {
                        String jcToken = IamUtil.login(domain, tenants.get(i).getTenantId(), appToken);
                        iamServiceApiHelper.deletePurchaseGoods(tenants.get(i).getTenantId(), code, jcToken, iamGcmExtendMoudle.getIam().getDomain());
                    }
                }
                iamServiceApiHelper.cascadeDel(code, token, iamGcmExtendMoudle.getIam().getDomain());
            }
        }

    }



    @Override
    protected void doValidateExecute(Application application) {

    }

    @Override
    protected void doBackup(Application application) {

    }
}
