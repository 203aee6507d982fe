/*
 * Copies every business directory record of a source application into a target application. For
 * each record that has both a model id and a service code, it first has the page design models and
 * data views copied under one shared mapping DTO. It then serializes the record with the DTO's
 * Gson, replaces the source application code with the target code across the whole JSON text, and
 * inserts the result as a new document with fresh create and edit info.
 */
package com.drarenor.athena.service.modelDesign.impl;

import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.service.dataView.DataViewService;
import com.drarenor.athena.service.modelDesign.ModelDriverExampleService;
import com.drarenor.athena.service.pagdesignmodel.PageDesignModelService;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ModelDriverExampleServiceImpl implements ModelDriverExampleService {

    @Autowired
    private BusinessMongoDao businessMongoDao;

    /**
     * Injected as a lazy proxy, so the real bean is only looked up when copyExample first calls
     * it; the same holds for the data view service below.
     */
    @Lazy
    @Autowired
    private PageDesignModelService pageDesignModelService;

    @Lazy
    @Autowired
    private DataViewService dataViewService;

    @Override
    public void copyExample(String sourceAppCode, String targetAppCode) {
        Map<String, String> mapping = new LinkedHashMap<>();
        mapping.put(sourceAppCode, targetAppCode);
        ApplicationCopyMappingDto copy = new ApplicationCopyMappingDto().setSourceAppCode(sourceAppCode).setTargetAppCode(targetAppCode).setMapping(mapping);
        for (BusinessDirModel businessDirModel : businessMongoDao.find(sourceAppCode, null)) {
            if (StringUtils.isNotEmpty(businessDirModel.getModelId()) && StringUtils.isNotEmpty(businessDirModel.getServiceCode())) {
                // One DTO is reused for all records, so these three codes are overwritten before
                // each pair of copy calls.
                copy.setModelCode(businessDirModel.getModelId()).setServiceCode(businessDirModel.getServiceCode()).setBusinessCode(businessDirModel.getBusinessCode());
                pageDesignModelService.copyPageDesignModel(copy);
                dataViewService.copyDataView(copy);
            }
            // Clearing the id before serializing means the copy carries no id, so the insert
            // stores a new document instead of clashing with the source one.
            businessDirModel.setObjectId(null);
            String value = copy.getGson().toJson(businessDirModel);
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                // replaceAll reads the key as a regular expression and matches it anywhere in the
                // text; with source "app1" and target "t", a value "app10" becomes "t0".
                value = value.replaceAll(entry.getKey(), entry.getValue());
            }
            BusinessDirModel target = copy.getGson().fromJson(value, BusinessDirModel.class);
            UserHelper.fillCreateInfo(target);
            UserHelper.fillEditInfo(target);
            businessMongoDao.insert(target);
        }
    }
}
