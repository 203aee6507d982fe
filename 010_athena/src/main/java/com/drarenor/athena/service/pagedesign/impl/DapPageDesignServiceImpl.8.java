package com.drarenor.athena.service.pagedesign.impl;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.DomainTypeEnum;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModelRelation;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.QueryViewByModelRequest;
import com.drarenor.athena.domain.pagedesign.CheckTableFieldRelatedReqDto;
import com.drarenor.athena.domain.pagedesign.CheckTableRelatedReq;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageDesignPartSaveRequest;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.activity.DataEntryCopyReq;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.pageDesigner.copySubPage.PageDesignSubPageHandler;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.tag.TagService;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Page design service for data entry activities. It creates, copies and checks page designs stored
 * in Mongo, and records each create or update in RecordCommitLocal.
 */
@Service
@Slf4j
public class DapPageDesignServiceImpl implements PageDesignService {

  @Autowired
  protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

  @Autowired
  private TranslateService translateService;
  @Autowired
  @Lazy
  private PageDesignModelDao pageDesignModelDao;
  @Autowired
  private RuleService ruleService;
  @Autowired
  TagService tagService;

  @Resource
  private DataViewMongoDao dataViewMongoDao;
  @Autowired
  private BusinessMongoDao businessMongoDao;

  @Autowired
  private Neo4jActivityService neo4jActivityService;
  @Autowired
  private PageDesignDao pageDesignDao;
  @Autowired
  private ApiService apiService;
  @Autowired
  private PageUIElementDao pageUIElementDao;
  @Autowired
  private BuildGeneratorCodeUtil buildGeneratorCodeUtil;
  @Autowired
  private PageDesignSubPageHandler pageDesignSubPageHandler;

  @Override
  @OperationRecordCommit
  public void copyPageDesignModel(DataEntryCopyReq dataEntryCopyReq) {
    String originCode = dataEntryCopyReq.getCode();
    String name = dataEntryCopyReq.getCustomName().getZh_CN() == null ? null : dataEntryCopyReq.getCustomName().getZh_CN();
    //如果为空说明没有复制页面设计
    PageDesign originPageDesign = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(originCode), PageDesign.class);
    // A source activity without a page design is not an error. The copy is skipped with a warning,
    // and no page design or model data is created.
    if (null == originPageDesign) {
      log.warn("要复制的作业：" + dataEntryCopyReq.getCode() + "未找到pageDesign数据！未生成界面设计数据和元数据");
      return;
    }
    //pageDesign insert
    PageDesign newPageDesign = new PageDesign();
    newPageDesign.setCode(dataEntryCopyReq.getCustomCode());
    newPageDesign.setName(name);
    newPageDesign.setApplication(dataEntryCopyReq.getTargetAppCode());
    newPageDesign.setType(originPageDesign.getType());
    newPageDesign.setSourceType(originPageDesign.getSourceType());
    newPageDesign.setDependOnGroundEnd(originPageDesign.getDependOnGroundEnd());
    newPageDesign.setAuthorityPrefix(originPageDesign.getAuthorityPrefix());
    //pageDesign作业内容插入异常数据删除
    deleteAbandonData(newPageDesign);

    //insert model of pageDesign
    Model copyModel = originPageDesign.getModel();
    // The copied model starts unpublished, whatever the state of the source model.
    copyModel.setIsPublished(false);
    // Maps table codes in the source model to new codes derived from the custom code. The same map
    // is used below to rewrite table references inside the model.
    Map<String, String> tableCodeMap = tableCodeMapping(copyModel, dataEntryCopyReq.getCustomCode(), originPageDesign.getApplication());
    Collection<String> values = tableCodeMap.values();
    CheckTableRelatedReq req = new CheckTableRelatedReq();
    req.setApplication(newPageDesign.getApplication()).setTableIdList(values);
    // 更换主表名
    copyModel.setComment(name);

    Map<String, Map<String, String>> lang = copyModel.getLang();
    // The comment translations are replaced with every language of the custom name, not only
    // zh_CN.
    lang.put("comment", dataEntryCopyReq.getCustomName().toMap());
    // For double-document pages only the first system child table is renamed, because of the
    // break. For example, name "订单" gives the comment "订单子表", and its translations are fetched for
    // that text.
    if ("DOUBLE-DOCUMENT".equals(originPageDesign.getType())) {
      //更换子表名
      for (Model model : copyModel.getChildren()) {
        if (model.getIsSystem()) {
          String childComment = name + "子表";
          model.setComment(childComment);
          model.setLang(translateService.getTranslateLang(childComment, "comment"));
          break;
        }
      }
    }
    //替换模型中关联表code
    replaceMappingTableCodeInModel(tableCodeMap, copyModel);
    newPageDesign.setModel(copyModel);

    //insert dsl of pageDesign
    generateDslAction(newPageDesign);
  }

  /**
   * 关联活动的pageDesign 数据入库
   */
  @Override
  public void generateModelAndDsl(ActivityDto activityDto) {
    // API activities create their API-based model before the page design record is built.
    if ("api".equals(activityDto.getWorkType())) {
      this.apiService.createApiToPageDesignModel(activityDto.getActionId());
    }
    String code = activityDto.getCode();
    PageDesign pageDesign = new PageDesign();
    pageDesign.setCode(code);
    pageDesign.setName(activityDto.getName());
    pageDesign.setSourceType(activityDto.getSourceType());
    pageDesign.setType(activityDto.getCategory());
    pageDesign.setApplication(activityDto.getApplication());
    pageDesign.setDependOnGroundEnd(activityDto.getDependOnGroundEnd());
    pageDesign.setAuthorityPrefix(activityDto.getAuthorityPrefix());
    pageDesign.setServiceCode(activityDto.getSimpleModelServiceCode());
    pageDesign.setSimpleModelId(activityDto.getSimpleModelId());
    pageDesign.setSimpleModelServiceCode(activityDto.getSimpleModelServiceCode());
    pageDesign.setSimpleModelCode(activityDto.getSimpleModelCode());
    pageDesign.setSupportNavigateFlag(activityDto.getSupportNavigateFlag());
    pageDesign.setNavigateModelServiceCode(activityDto.getNavigateModelServiceCode());
    pageDesign.setNavigateModelCode(activityDto.getNavigateModelCode());
    pageDesign.setNavigateModelId(activityDto.getNavigateModelId());
    pageDesign.setCategory(activityDto.getCategory());
    pageDesign.setBusinessCode(activityDto.getBusinessCode());
    pageDesign.setActionId(activityDto.getActionId());
    pageDesign.setWorkType(activityDto.getWorkType());
    pageDesign.setMasterFromDataSourceName(true);

    BusinessDirModel businessModel = null;
    if (!StringUtils.isEmpty(activityDto.getBusinessCode())) {
      businessModel = businessMongoDao.findByCode(activityDto.getBusinessCode());
      if(businessModel != null){
        pageDesign.setModelType(businessModel.getModelType());
      }
    }
    // For API work types the model type is always "api", overriding any type taken from the
    // business model.
    if ("api".equals(activityDto.getWorkType())) {
      pageDesign.setModelType(activityDto.getWorkType());
    }

    //pageDesign作业内容插入异常数据删除
    deleteAbandonData(pageDesign);
    log.info("作业入库，作业的code={}",code);
    // The record is inserted before the DSL is attached. The DSL set below is not part of this
    // insert.
    mongoUserRepositoryDecorator.insert(pageDesign);
    // A null autoGenerateFlag is treated as false.
    if (activityDto.getAutoGenerateFlag() != null && activityDto.getAutoGenerateFlag()) {
        //自动生成标识的直接使用传入的dataView生成dsl
        Dsl pageDsl = new Dsl();
        pageDsl.setDataViewQuerys(activityDto.getDataViews());
        pageDesign.setPageDsl(pageDsl);
    } else if (!StringUtils.isEmpty(activityDto.getBusinessCode())) {
        //查询视图信息生成 autoGenerateFlag = true的dsl
        List<DataView> dataViewQuerys = new ArrayList<>();
        // 不是api类型
        if (!"api".equals(activityDto.getWorkType())) {
            QueryViewByModelRequest queryViewByModelRequest = new QueryViewByModelRequest();
            // When no business model was found, modelId and serviceCode stay null. The query then
            // matches views whose modelId and productCode are null or missing.
            if(businessModel != null){
              queryViewByModelRequest.setModelId(businessModel.getModelId());
              queryViewByModelRequest.setServiceCode(businessModel.getServiceCode());
            }
            // 根据模型id，生产商，查询此模型下的视图
            Criteria criteria = Criteria.where("modelId").is(queryViewByModelRequest.getModelId())
                .and("productCode").is(queryViewByModelRequest.getServiceCode());
            //按排序升序排列
            Query query = new Query(criteria);
            // Ascending sort order decides which default view wins: the first default in sort
            // order is kept.
            query.with(Sort.by(Sort.Direction.ASC, "sort"));
            List<DataView> dataViews = dataViewMongoDao.find(query);
            if (CollUtil.isNotEmpty(dataViews)) {
                boolean oneDefaultFlag = false;
                for (DataView temp : dataViews) {
                  //自动生成标识的才存入dsl
                  if(!Boolean.TRUE.equals(temp.getAutoGenerateFlag())){
                    continue;
                  }
                  // 只允许有一个
                    if (temp.getIsDefault() && oneDefaultFlag) {
                        // This changes only the queried view object in memory; it is not saved
                        // back.
                        temp.setIsDefault(false);
                    }
                    DataView dataViewDataEntry = new DataView();
                    dataViewDataEntry.setCode(temp.getCode());
                    dataViewDataEntry.setIsDefault(temp.getIsDefault());
                    dataViewQuerys.add(dataViewDataEntry);
                    if (temp.getIsDefault()) {
                        oneDefaultFlag = true;
                    }
                }
            }
        }
        // With a business code but an API work type, the DSL gets an empty view list.
        Dsl pageDsl = new Dsl();
        pageDsl.setDataViewQuerys(dataViewQuerys);
        pageDesign.setPageDsl(pageDsl);
    }
    // Copied as given, including null.
    pageDesign.setAutoGenerateFlag(activityDto.getAutoGenerateFlag());

    //参考copyPageDesignModel() 生成符合格式要求的DSL
    generateDslAction(pageDesign);
    // Recorded after DSL generation, so the snapshot holds the final page design. The JSON round
    // trip stores the state at this moment, not a live reference.
    RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "create"));
  }

  /**
   * 命名检查
   */

  @Override
  public boolean assignNameCheck(String code) {
    // Null or empty code is rejected, not reported as available.
    if (StringUtils.isEmpty(code)) {
      throw new ValidationException("Code cannot be null or empty!");
    }
    // Data entry codes are stored with the "DataEntry_" prefix. Returns true when the name is
    // free, meaning no page design was found.
    Query query = new Query(Criteria.where("code").is("DataEntry_" + code));
    PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
    return ObjectUtils.isEmpty(pageDesign);
  }

  @Override
  public boolean assignNameCheckForActivity(String code) {
    if (StringUtils.isEmpty(code)) {
      throw new ValidationException("Code cannot be null or empty!");
    }
    // Activity codes are checked as given, without a prefix.
    Query query = new Query(Criteria.where("code").is(code));
    PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
    return ObjectUtils.isEmpty(pageDesign);
  }

  /**
   * 字段删除影响检查
   */
  @Override
  public List<String> checkTableFieldRelated(CheckTableFieldRelatedReqDto checkTableFieldRelatedReqDto) {
    if (CollectionUtils.isEmpty(checkTableFieldRelatedReqDto.getFieldIds())) {
      throw new BusinessException("删除字段名不能为空");
    }
    if (StringUtils.isEmpty(checkTableFieldRelatedReqDto.getModelName())) {
      throw new BusinessException("模型名称不能为空");
    }
    // Without a serviceCode no relation lookup is done, and deletion is reported as unaffected.
    if (StringUtils.isEmpty(checkTableFieldRelatedReqDto.getServiceCode())) {
      log.info("serviceCode is null");
      return new ArrayList<>();

    }
    List<PageDesignModelRelation> pageDesignModelRelations = pageDesignModelDao.queryAllRelationFieldTables(checkTableFieldRelatedReqDto.getModelName(), checkTableFieldRelatedReqDto.getServiceCode(), checkTableFieldRelatedReqDto.getFieldIds());
    // Any relation blocks the deletion with an exception naming each application and its model
    // ids. The method only ever returns an empty list.
    if (CollUtil.isNotEmpty(pageDesignModelRelations)) {
      Map<String, List<String>> map = new HashMap<>();
      for (PageDesignModelRelation pageDesignModelRelation : pageDesignModelRelations) {
        if (map.containsKey(pageDesignModelRelation.getApplication())) {
          map.get(pageDesignModelRelation.getApplication()).add(pageDesignModelRelation.getMainModelId());
        } else {
          List<String> modelIds = new ArrayList<>();
          modelIds.add(pageDesignModelRelation.getMainModelId());
          map.put(pageDesignModelRelation.getApplication(), modelIds);
        }
      }
      StringBuilder stringBuilder = new StringBuilder();
      // HashMap order is unspecified, so the order of applications in the message may vary.
      for (String key : map.keySet()) {
        stringBuilder.append("应用: ").append(key).append(", 模型: ").append(String.join(",", map.get(key))).append(";");
      }
      throw new BusinessException("该字段已经被关联，请检查" + stringBuilder.toString());
    }
    return new ArrayList<>();

  }

  @Override
  @OperationRecordCommit
  public Neo4jActivity copyDataEntryV2(CaseCopyReqDto caseCopyReqDto) {

    // 1.根据 code 查询到实例并 copy
    Neo4jActivity activity = this.neo4jActivityService.findNeo4jActivityByCode(caseCopyReqDto.getDataEntryCode());
    Assert.notNull(activity, String.format("%s 未查到对应的作业记录", caseCopyReqDto.getDataEntryCode()));
    //生成新的作业code
    String code = this.buildGeneratorCodeUtil.individualCase(activity.getNameSpace(), "DE");
    caseCopyReqDto.setNewDataEntryCode(code);
    Assert.isNull(this.neo4jActivityService.findNeo4jActivityByCode(caseCopyReqDto.getNewDataEntryCode()),
        String.format("%s 已经存在", caseCopyReqDto.getNewDataEntryCode()));
    Assert.isNull(this.mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(caseCopyReqDto.getNewDataEntryCode()),
            Task.class),
        String.format("%s 已经存在任务中", caseCopyReqDto.getNewDataEntryCode()));
    // Runs before formatNew, so formatNew receives the request after translation.
    translateService.translateCopyName(caseCopyReqDto, caseCopyReqDto.getNewDataEntryName());
    // 2.格式化新的
    activity.formatNew(caseCopyReqDto);
    // 4.保存属性与关系
    this.neo4jActivityService.upsert(activity);
    RecordCommitLocal.add(new OperationRecordWrapper(activity.getNameSpace(), "neo4jActivity", JSON.parseObject(JSON.toJSONString(activity)), "create"));

    // 3.查询并复制 ApplicationRelation
    ApplicationRelation ar = this.mongoUserRepositoryDecorator.findOne(
            QueryUtils.findByAppCodeAndCodeAndType(activity.getNameSpace(), caseCopyReqDto.getDataEntryCode(), "activity"),
            ApplicationRelation.class);
    ar.formatNew(caseCopyReqDto.getNewDataEntryCode(), caseCopyReqDto.getNewDataEntryName(), caseCopyReqDto.getTenantIds());
    ApplicationRelation arSaved = this.mongoUserRepositoryDecorator.save(ar);
    RecordCommitLocal.add(new OperationRecordWrapper(arSaved.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(arSaved)), "create"));

    // 5.查询并复制 PageDesign
    PageDesign pageDesign = this.pageDesignDao.findByCode(caseCopyReqDto.getDataEntryCode());
    if (pageDesign != null) {
      // The page design is reformatted against the new activity before its elements and sub pages
      // are copied.
      pageDesign.formatNew(activity);
      //将页面元素中的活动id改成新的活动id
      List<PageUIElement> pageUIElement = pageDesign.getPageUIElement();
      if(!CollectionUtils.isEmpty(pageUIElement)){
          // Embedded elements must point to the new activity code before the page design is
          // inserted.
          pageUIElement.forEach(data -> data.setActivityId(code));
      }
      // Inserted before copySubPage, which receives the new page design and the new code.
      this.mongoUserRepositoryDecorator.insert(pageDesign);
      //复制子页面
      this.pageDesignSubPageHandler.copySubPage(caseCopyReqDto.getDataEntryCode(), pageDesign,code);
      RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "create"));
      //复制单据2.0元素
      List<PageUIElement> pageUIElementList = pageDesign.getPageUIElement();
      if(!CollectionUtils.isEmpty(pageUIElementList)){
        for (PageUIElement p : pageUIElementList) {
          // Clearing objectId lets each element be stored as a new document, owned by the
          // request's tenants.
          p.setObjectId(null);
          p.setTenantId(caseCopyReqDto.getTenantIds());
          pageUIElementDao.insertPageUIElement(p);
        }
      }

    }

    // 6.查询并复制 ActivityConfig
    ActivityConfig activityConfig = this.mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(caseCopyReqDto.getDataEntryCode()),
        ActivityConfig.class);
    // A missing activity config is allowed, and then nothing is copied for it.
    if (activityConfig != null) {
      activityConfig.formatNew(activity);
      ActivityConfig acSaved = this.mongoUserRepositoryDecorator.save(activityConfig);
      RecordCommitLocal.add(new OperationRecordWrapper(acSaved.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(acSaved)), "create"));
    }


    // 规则校验复制
    ruleService.copy(activity.getNameSpace(), caseCopyReqDto.getDataEntryCode(), DomainTypeEnum.BASE_DATA.getType(), activity.getCode(), activity.getTenantId());

    // 标签复制
    tagService.copy(activity.getNameSpace(), caseCopyReqDto.getDataEntryCode(), DomainTypeEnum.BASE_DATA.getType(), activity.getCode(), caseCopyReqDto.getNewDataEntryName());

    return activity;
  }

  @Override
  public long countAutoGenerateByModelId(String modelId, String serviceCode) {
    Query query = new Query(Criteria.where("simpleModelCode").is(modelId)
            .and("serviceCode").is(serviceCode)
            .and("autoGenerateFlag").is(Boolean.TRUE));
    return mongoUserRepositoryDecorator.count(query, PageDesign.class);
  }

  @Override
  public void partOfDslSave(PageDesignPartSaveRequest pageDesignPartSaveRequest) {
    String code = pageDesignPartSaveRequest.getCode();
    if (StrUtil.isBlank(code)){
      throw new BusinessException("code required!");
    }
    PageDesign pgDb = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
    // A DSL must already exist. Only operations, submitActions and layout are replaced, and every
    // other DSL field is kept. Null values in the request overwrite the stored ones.
    if (pgDb.getPageDsl() == null){
      throw new BusinessException("please generate dsl!");
    }
    pgDb.getPageDsl().setOperations(pageDesignPartSaveRequest.getOperations());
    pgDb.getPageDsl().setSubmitActions(pageDesignPartSaveRequest.getSubmitActions());
    pgDb.getPageDsl().setLayout(pageDesignPartSaveRequest.getLayout());
    mongoUserRepositoryDecorator.save(pgDb);
    RecordCommitLocal.add(new OperationRecordWrapper(pgDb.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pgDb)), "update"));
  }

  @Override
  public void checkIsRelatedPageDesigns(String application, String processId) {
    // Matches page designs in the application where any detailDsl submit action has
    // paras.processId equal to the given process.
    Query query = Query.query(new Criteria().andOperator(
            Criteria.where("application").is(application),
            Criteria.where("detailDsl.submitActions").elemMatch(Criteria.where("paras.processId").is(processId))));
    List<PageDesign> pageDesigns = mongoUserRepositoryDecorator.find(query, PageDesign.class);
    List<String> codes = pageDesigns.stream().map(PageDesign::getCode).collect(Collectors.toList());
    // Any match blocks the caller, and the message lists the referencing page design codes.
    if (!CollectionUtils.isEmpty(pageDesigns)){
      throw new BusinessException("流程被引用，请先解除引用，作业code="+codes);
    }
  }


}
