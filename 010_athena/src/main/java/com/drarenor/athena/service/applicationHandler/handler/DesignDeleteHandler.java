/*
 * Removes an application's design-time data across MongoDB, the deploy service, the DMC file store
 * and MySQL, all keyed by the application code. It first reads the MySQL branch rows to decide
 * which branch copies the MongoDB removals reach. Next it clears every collection registered for
 * application deletion, deletes the deploy logs and deletes the compiled design and output files.
 * Finally it copies the application and branch rows into backup tables before deleting them. The
 * backup must come before the MySQL delete, and the branch list must be read before any rows are
 * gone.
 */
package com.drarenor.athena.service.applicationHandler.handler;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;
import com.drarenor.athena.dao.mongodao.CompiledDataMongoDao;
import com.drarenor.athena.dao.mongodao.SysActionMetaDataMongoDao;
import com.drarenor.athena.enums.DeleteApplicationProcessEnum;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.CompiledData;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.system.SysBranchCollection;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.domain.archive.AppBranchPoBak;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.domain.archive.ApplicationPoBak;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.repository.AppBranchMapper;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.service.applicationHandler.service.AppBranchPoBakService;
import com.drarenor.athena.service.applicationHandler.service.ApplicationPoBakService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.system.SysTableDefinitionService;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Slf4j
@Component
public class DesignDeleteHandler extends AbstractDeletionHandler {

    @Autowired
    private AppBranchMapper appBranchMapper;
    @Autowired
    private ApplicationMapper applicationMapper;
    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;
    @Autowired
    private AppBranchPoBakService appBranchPoBakService;
    @Autowired
    private ApplicationPoBakService applicationPoBakService;
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;

    @Autowired
    private DmcService dmcService;

    @Autowired
    private SysTableDefinitionService sysTableDefinitionService;

    private SysActionMetaDataMongoDao sysActionMetaDataMongoDao;

    private CompiledDataMongoDao compiledDataMongoDao;

    @Autowired
    public void setSysActionMetaDataMongoDao(SysActionMetaDataMongoDao sysActionMetaDataMongoDao) {
        this.sysActionMetaDataMongoDao = sysActionMetaDataMongoDao;
    }
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    public void setMongoPrimaryRepositoryDecorator(MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator) {
        this.mongoPrimaryRepositoryDecorator = mongoPrimaryRepositoryDecorator;
    }

    @Autowired
    public void setCompiledDataMongoDao(CompiledDataMongoDao compiledDataMongoDao) {
        this.compiledDataMongoDao = compiledDataMongoDao;
    }



    @Override
    DeleteApplicationProcessEnum getDeleteType() {
        return DeleteApplicationProcessEnum.DELETE_DESIGN;
    }


    @Override
    protected void doDeleteExecute(Application application) {
        log.info("开始设计态数据，当前应用code为:{}", application.getCode());
        String code = application.getCode();
        // Read before anything is deleted. This list, possibly extended below, decides which
        // branches the branch-aware MongoDB removals cover.
        List<AppBranchPO> appBranchPOList = appBranchMapper.selectList(new QueryWrapper<AppBranchPO>().eq("application",code));
        // 单案模式下，同时删除各分支对应的备份分支(_bak)数据
        if (Boolean.TRUE.equals(CurThreadInfoUtils.getIndividualCase()) && !CollectionUtils.isEmpty(appBranchPOList)) {
            // In individual-case mode, each named branch gets a companion entry named with a _bak
            // suffix, so develop adds develop_bak. These entries carry only a name and exist only
            // in this in-memory list; they are never written to MySQL.
            List<AppBranchPO> bakBranchList = appBranchPOList.stream()
                    .filter(b -> StringUtils.isNotBlank(b.getName()))
                    .map(b-> {
                        AppBranchPO bakBranchPO = new AppBranchPO();
                        bakBranchPO.setName(b.getName() + "_bak");
                        return bakBranchPO;
                    })
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(bakBranchList)) {
                appBranchPOList.addAll(bakBranchList);
            }
        }
        //****************************************mongodb数据删除*********************************************
        //删除表数据
        List<CollectionPKPO> collectionPKPOS = sysTableDefinitionService.getDeleteApplicationCollection();
        //分支集合
        Set<String> branchCollectionSet = sysTableDefinitionService.getOpenSysBranchCollection().stream().map(SysBranchCollection::getCollection).collect(Collectors.toSet());
        // Each registered collection is matched on its own application key field. Collections in
        // the open branch-collection set are cleared in every branch of the list; all others are
        // cleared only in the primary repository.
        if (!CollectionUtils.isEmpty(collectionPKPOS)) {
            for (CollectionPKPO collectionPKPO : collectionPKPOS) {
                Query query = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(code));
                if(branchCollectionSet.contains(collectionPKPO.getCollection())){
                    mongoMultiRepositoryDecorator.removeByCollection(
                            appBranchPOList
                            , collectionPKPO.getCollection(), query);
                }else{
                    mongoPrimaryRepositoryDecorator.remove(query, collectionPKPO.getCollection());
                }

                // Beyond the removal by its configured key above, actionMetadata is also matched
                // on adpApplication, both across the branches and through the system
                // action-metadata DAO.
                if("actionMetadata".equals(collectionPKPO.getCollection())){
                    Query queryActionMetadata = new Query();
                    queryActionMetadata.addCriteria(new Criteria().and("adpApplication").is(code));
                    mongoMultiRepositoryDecorator.removeByCollection(
                            appBranchPOList
                            , collectionPKPO.getCollection(), queryActionMetadata);
                    sysActionMetaDataMongoDao.deleteByAdpApplication(code);
                }
            }
        }
        //****************************************删除deploy服务日志*********************************************
        deployServiceApiHelper.deleteDeployLogByApplication(code);
        //****************************************删除编译数据文件*********************************************
        List<CompiledData> compiledDataList = compiledDataMongoDao.selectByApplication(code);
        // A compiled record may reference a design file and a compiled file held by DMC. Each
        // non-empty id is deleted separately, so a record with only one id triggers a single call.
        compiledDataList.forEach(cd->{
            Object designDataFileId = cd.getDesignDataFileId();
            if(!ObjectUtils.isEmpty(designDataFileId)){
                dmcService.deleteCompiledData(String.valueOf(designDataFileId));
            }
            Object compiledDataFileId = cd.getCompiledDataFileId();
            if(!ObjectUtils.isEmpty(compiledDataFileId)){
                dmcService.deleteCompiledData(String.valueOf(compiledDataFileId));
            }

        });
        //****************************************mysql数据备份*********************************************
        List<ApplicationPO> applicationPOLists = applicationMapper.selectList(new QueryWrapper<ApplicationPO>().eq("code",code));
        // The rows are copied into the backup tables while they still exist; the deletes follow
        // further down.
        saveEntities(applicationPOLists,ApplicationPoBak.class,applicationPoBakService);
        // Branches are queried again instead of reusing appBranchPOList, which may hold the
        // synthetic _bak entries that have no MySQL row.
        List<AppBranchPO> appBranchPOLists = appBranchMapper.selectList(new QueryWrapper<AppBranchPO>().eq("application",code));
        saveEntities(appBranchPOLists,AppBranchPoBak.class,appBranchPoBakService);

        //****************************************mysql数据删除*********************************************
        appBranchMapper.delete(new QueryWrapper<AppBranchPO>().eq("application",code));
        // Branch rows, which point at the application through their application column, are
        // deleted before the application row itself.
        applicationMapper.delete(new QueryWrapper<ApplicationPO>().eq("code",code));
    }

    /**
     * 将源实体列表复制为备份实体并批量保存
     */
    private <T, R> void saveEntities(List<T> sourceList, Class<R> targetClass, IService<R> service){
        // A null or empty source list saves nothing.
        if(!CollectionUtils.isEmpty(sourceList)){
            List<R> targetList = sourceList.stream()
                    .map(source -> {
                        try {
                            // Each target is built with its no-argument constructor and filled
                            // with same-named properties. The whole list is converted before
                            // saving, so one reflection failure aborts the batch with nothing
                            // written.
                            R target = targetClass.getDeclaredConstructor().newInstance();
                            BeanUtil.copyProperties(source, target);
                            return target;
                        } catch (Exception e) {
                            throw new RuntimeException("Failed to create instance of " + targetClass.getName(), e);
                        }
                    }).collect(Collectors.toList());
            // MyBatis-Plus saveOrUpdateBatch updates rows whose primary key already exists and
            // inserts the rest.
            service.saveOrUpdateBatch(targetList);
        }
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
