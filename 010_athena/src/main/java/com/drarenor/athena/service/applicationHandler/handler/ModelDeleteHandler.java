/*
 * Deletes an application's data models remotely. It finds every page design model whose
 * application field equals the application code, using the multi-version repository. It then sends
 * all of them in one batch request to the deploy service, together with the app token stored on
 * the application's MongoDB record. When no models match, no request is sent.
 */
package com.drarenor.athena.service.applicationHandler.handler;

import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.enums.DeleteApplicationProcessEnum;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.applicationHandler.dto.DeleteModelDto;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ModelDeleteHandler extends AbstractDeletionHandler {

    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    @Override
    DeleteApplicationProcessEnum getDeleteType() {
        return DeleteApplicationProcessEnum.DELETE_DB_TB;
    }

    @Override
    protected void doDeleteExecute(Application application) {
        log.info("开始删除模型数据，当前应用code为:{}", application.getCode());
        Criteria criteria = Criteria.where("application").is(application.getCode());
        Query query = new Query(criteria);
        List<PageDesignModel> pageDesignModels = mongoMultiVersionsRepositoryDecorator.find(query, PageDesignModel.class);
        // The stored record is looked up even when no models match. Its app token is used only if
        // the record exists; otherwise the token stays unset on the request.
        Application applicationPO = applicationMongoDao.selectByCode(application.getCode());

        // A null or empty result skips the remote call entirely.
        if(!CollectionUtils.isEmpty(pageDesignModels)){
            DeleteModelDto deleteModelDto = new DeleteModelDto();
            deleteModelDto.setApplication(application.getCode());
            List<DeleteModelDto.ModelInfo> modelInfoList = new ArrayList<>();
            for (PageDesignModel pageDesignModel : pageDesignModels){
                DeleteModelDto.ModelInfo modelInfo = new DeleteModelDto.ModelInfo();
                modelInfo.setServiceCode(pageDesignModel.getServiceCode());
                modelInfo.setModelCode(pageDesignModel.getCode());
                // targetProd is taken from the model's custom properties and sent as null when the
                // model has none.
                if(pageDesignModel.getCustomProperties() != null){
                    modelInfo.setTargetProd(pageDesignModel.getCustomProperties().get("targetProd"));
                }else{
                    modelInfo.setTargetProd(null);
                }
                modelInfoList.add(modelInfo);
            }
            if(applicationPO != null){
                deleteModelDto.setAppToken(applicationPO.getAppToken());
            }
            // 批量删除模型
            deleteModelDto.setModelInfoList(modelInfoList);
            // A single request covers every model found, for example three models yield one call
            // with three entries.
            deployServiceApiHelper.deleteModel(deleteModelDto);
        }
    }

    @Override
    protected void doValidateExecute(Application application) {
    }

    /**
     * This step needs no validation or backup, so both hooks are empty.
     */
    @Override
    protected void doBackup(Application application) {

    }
}
