/*
 * Keeps the bindings in Mongo through ApplicationServiceCodeMongoDao. One helper builds each new
 * binding with the current tenant plus creation and edit info, and the same helper builds the
 * probe that the duplicate check passes to selectByApplicationCodeAndServiceCode. A single add
 * fails on a duplicate, a batch add skips it, and an update fails only when the duplicate is a
 * different binding.
 */
package com.drarenor.athena.service.modelDesign.impl;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.ApplicationServiceCodeMongoDao;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCodeBatchAdd;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCodeRequest;
import com.drarenor.athena.service.modelDesign.ModelDrivenTargetService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Binds applications to backend service codes of the current tenant; an application has each service
 * code at most once.
 */
@Service
public class ModelDrivenTargetServiceImpl implements ModelDrivenTargetService {

    @Autowired
    private ApplicationServiceCodeMongoDao applicationServiceCodeMongoDao;

    @Autowired
    private TenantService tenantService;

    /**
     * The tenant comes from the IAM token of the current thread; on a duplicate nothing is
     * inserted and a BusinessException names the application and service code.
     */
    @Override
    public ApplicationServiceCode serviceCodeAdd(ApplicationServiceCodeRequest request) {
        ApplicationServiceCode serviceCode = newServiceCode(request.getApplication(), request.getServiceCode(), currentTenant());
        if (applicationServiceCodeMongoDao.selectByApplicationCodeAndServiceCode(serviceCode) != null) {
            throw new BusinessException("应用" + request.getApplication() + "已有后端服务" + request.getServiceCode());
        }
        applicationServiceCodeMongoDao.insert(serviceCode);
        return serviceCode;
    }

    @Override
    public void serviceCodeBatchAdd(ApplicationServiceCodeBatchAdd batchAdd) {
        String tenantId = currentTenant();
        // The tenant is looked up once for the whole batch, and each code that is already bound is
        // skipped silently, so sending the same batch again adds only the missing codes.
        for (String code : batchAdd.getServiceCodes()) {
            ApplicationServiceCode serviceCode = newServiceCode(batchAdd.getApplication(), code, tenantId);
            if (applicationServiceCodeMongoDao.selectByApplicationCodeAndServiceCode(serviceCode) == null) {
                applicationServiceCodeMongoDao.insert(serviceCode);
            }
        }
    }

    @Override
    public void serviceCodeUpdate(ApplicationServiceCodeRequest request) {
        ApplicationServiceCode stored = applicationServiceCodeMongoDao.findByObjectId(request.getObjectId());
        if (stored == null) {
            throw new BusinessException("后端服务绑定不存在：" + request.getObjectId());
        }
        // The probe uses the stored binding's tenant, not the caller's, so the check stays within
        // the binding's own tenant.
        ApplicationServiceCode same = applicationServiceCodeMongoDao.selectByApplicationCodeAndServiceCode(
                newServiceCode(request.getApplication(), request.getServiceCode(), stored.getAdpTenantId()));
        // Saving binding A with its own unchanged application and service code finds A itself and
        // passes; choosing the pair already held by another binding B throws.
        if (same != null && !same.getObjectId().equals(stored.getObjectId())) {
            throw new BusinessException("应用" + request.getApplication() + "已有后端服务" + request.getServiceCode());
        }
        stored.setApplication(request.getApplication());
        stored.setServiceCode(request.getServiceCode());
        // Creation info and tenant stay as stored; only the edit info is refreshed before the
        // save.
        UserHelper.fillEditInfo(stored);
        applicationServiceCodeMongoDao.save(stored);
    }

    @Override
    public void serviceCodeDelete(List<String> objectIds) {
        applicationServiceCodeMongoDao.deleteByObjectIds(objectIds);
    }

    @Override
    public List<ApplicationServiceCode> serviceCodeQueryList(String application) {
        return applicationServiceCodeMongoDao.find(application);
    }

    private String currentTenant() {
        return tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
    }

    /**
     * Fills creation and edit info as well as the key fields; add and batch add insert this object
     * exactly as built.
     */
    private static ApplicationServiceCode newServiceCode(String application, String code, String tenantId) {
        ApplicationServiceCode serviceCode = new ApplicationServiceCode();
        serviceCode.setApplication(application);
        serviceCode.setServiceCode(code);
        serviceCode.setAdpTenantId(tenantId);
        UserHelper.fillCreateInfo(serviceCode);
        UserHelper.fillEditInfo(serviceCode);
        return serviceCode;
    }
}
