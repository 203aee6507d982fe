/*
 * Declares model design operations: adding and modifying models with a user token, queries by
 * code, service code, application and batch requests, publish state, deletion, navigation links,
 * data migration, related models from the relational store, and default custom properties.
 */
package com.drarenor.athena.service.modelDesign;

import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.domain.modeldesign.DeleteAbandonModelsRequest;
import com.drarenor.athena.domain.modeldesign.GetModelDefaultCustomPropertiesRequest;
import com.drarenor.athena.domain.modeldesign.GetModelsByAppsAndServiceCodeRequest;
import com.drarenor.athena.domain.modeldesign.ModeUpdateParam;
import com.drarenor.athena.domain.modeldesign.ModelDesignAddParam;
import com.drarenor.athena.domain.modeldesign.ModelDesignModifyParam;
import com.drarenor.athena.domain.modeldesign.ModelLangVo;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.model.BatchQueryModelDetailsRequest;
import com.drarenor.athena.domain.modeldesign.model.BatchQueryModifyListRequest;
import com.drarenor.athena.domain.modeldesign.model.ModelSimpleInfo;
import com.drarenor.athena.dto.pageDesign.QueryModelReqDto;
import com.drarenor.athena.mysql.domain.model.ModelRelationPO;
import java.util.List;

public interface ModelDesignService {
    /**
     * add takes a ModelDesignAddParam and returns a PageDesignModel; addModel takes a
     * PageDesignModel already formed and returns nothing.
     */
    PageDesignModel add(ModelDesignAddParam modelDesign, String token);

    void addModel(PageDesignModel pageDesignModel, String token);

    void modify(ModelDesignModifyParam modelDesignModifyParam, String token);

    PageDesignModel queryModelByCode(String code, boolean needBtAndDic);

    /**
     * Besides code and service code, this query also takes an individualComeFromBranch value.
     */
    PageDesignModel queryModelByCodeAndServiceCode(String code, String serviceCode, String individualComeFromBranch);

    /**
     * Overloaded: one form takes the application, navigate flag and query type separately, the
     * other takes a QueryModelReqDto.
     */
    List<PageDesignModel> queryList(String application, Boolean navigateFlag, String queryType);

    List<PageDesignModel> queryList(QueryModelReqDto queryModelReqDto);

    List<PageDesignModel> workListQuery(String application, Boolean navigateFlag, String queryType);

    void modelUpdate(ModeUpdateParam modeUpdateParam);

    ResultBean queryForTargetList(String application, String iamUserToken);

    /**
     * Here and in the publish-state update, models are identified by code together with service
     * code; deleteOfResource also takes the application.
     */
    void delete(String code, String serviceCode);

    void updatePageDesignModelPulishState(String code, String serviceCode);

    List<PageDesignModel> getModelsAssociateWithNavigateKey(String navigateCode, String serviceCode);

    void dataMigration(String code, String application);

    void deleteAbandonModel(DeleteAbandonModelsRequest request);

    void dataMigrationModelServiceCode(String application);

    /**
     * Related models come back as ModelRelationPO rows from the mysql domain, for a list of model
     * ids within one service code.
     */
    List<ModelRelationPO> queryRelateModels(List<String> modelIds, String serviceCode);

    List<ModelLangVo> getModelsByAppsAndServiceCode(GetModelsByAppsAndServiceCodeRequest request);

    Object getModelDefaultCustomProperties(GetModelDefaultCustomPropertiesRequest request);

    List<PageDesignModel> batchQueryModelDetails(BatchQueryModelDetailsRequest batchQueryModelDetailsRequest);

    List<ModelSimpleInfo> batchQueryModifyList(BatchQueryModifyListRequest batchQueryModifyListRequest);

    void deleteOfResource(String code, String serviceCode, String application);
}
