package com.drarenor.athena.service.sourceTree;

import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.BusinessDirTreeInfo;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.translate.TranslateService;

import java.util.ArrayList;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * The "other" business object of an application (isOther = true): it holds the design objects
 * added without a business directory of their own.
 */
@Service
public class BusinessDirOtherServiceImpl {

    private static final String OTHER_NAME = "其他";

    @Autowired
    private BusinessMongoDao businessMongoDao;

    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    @Autowired
    private TranslateService translateService;

    /**
     * The business code of the application's "other" object; the object is made (with a new BN
     * code) the first time it is asked for.
     */
    public String returnBusinessCode(String addSourceType, String application) {
        BusinessDirModel other = businessMongoDao.findOne(new Query(Criteria.where("application").is(application).and("isOther").is(true)));
        if (other != null) {
            return other.getBusinessCode();
        }
        other = new BusinessDirModel();
        other.setBusinessCode(buildGeneratorCodeUtil.createStandardCode(application, "BN"));
        other.setApplication(application);
        other.setName(OTHER_NAME);
        other.setBusinessName(OTHER_NAME);
        other.setIsOther(true);
        other.setGenerateModelSource(addSourceType);
        other.setBusinessDirTree(new ArrayList<>());
        businessMongoDao.insert(other);
        return other.getBusinessCode();
    }

    /**
     * A new, empty folder of the given type under a business object, its name translated.
     */
    public BusinessDirTreeInfo createParentFolder(String businessCode, BusinessDirModel businessDirModel, String name, String type) {
        BusinessDirTreeInfo folder = new BusinessDirTreeInfo();
        folder.setType(type);
        folder.setBusinessSubName(name);
        folder.setBusinessCode(businessCode);
        folder.setServiceCode(businessDirModel.getServiceCode());
        folder.setLang(translateService.translateBatch(Collections.singletonMap(type, name), "businessSubName").get(type));
        folder.setBusinessDirTree(new ArrayList<>());
        return folder;
    }
}
