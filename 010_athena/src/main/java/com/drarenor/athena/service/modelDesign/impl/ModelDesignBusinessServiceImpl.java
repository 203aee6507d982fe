/*
 * Turns a page design model into a BusinessAddRequest by copying its identity, service, type, API
 * and custom property fields, then hands the request with the caller's token to
 * BusinessAssignService.businessAssignAdd.
 */
package com.drarenor.athena.service.modelDesign.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessAddRequest;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.service.dataView.BusinessAssignService;
import com.drarenor.athena.service.modelDesign.ModelDesignBusinessService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ModelDesignBusinessServiceImpl implements ModelDesignBusinessService {

    /**
     * Injected as a lazy proxy, so the BusinessAssignService bean is resolved on first use instead
     * of when this service is built.
     */
    @Lazy
    @Autowired
    private BusinessAssignService businessAssignService;

    @Override
    public void addBusinessByBcModel(PageDesignModel pageDesignModel, String token) {
        BusinessAddRequest request = new BusinessAddRequest();
        request.setApplication(pageDesignModel.getApplication());
        request.setCode(pageDesignModel.getCode());
        request.setName(pageDesignModel.getName());
        request.setServiceCode(pageDesignModel.getServiceCode());
        request.setModelType(pageDesignModel.getModelType());
        request.setNeedCreateApi(pageDesignModel.getNeedCreateApi());
        request.setCustomProperties(pageDesignModel.getCustomProperties());
        request.setBindApiList(pageDesignModel.getBindApiList());
        // Sub-table counts are copied only when set, so a null never overwrites the request's own
        // value.
        if (pageDesignModel.getSubTableCounts() != null) {
            request.setSubTableCounts(pageDesignModel.getSubTableCounts());
        }
        if (pageDesignModel.getLang() != null) {
            // The lang object is serialised to JSON and parsed back as a map of MultiLanguageDTO,
            // because the request takes that typed map.
            request.setLang(JSON.parseObject(pageDesignModel.getLang().toJSONString(), new TypeReference<Map<String, MultiLanguageDTO>>() {}));
        }
        // Without a model, no fields or description are set on the request.
        if (pageDesignModel.getModel() != null) {
            request.setModelFields(pageDesignModel.getModel().getFields());
            request.setDescription(pageDesignModel.getModel().getComment());
        }
        businessAssignService.businessAssignAdd(request, token);
    }
}
