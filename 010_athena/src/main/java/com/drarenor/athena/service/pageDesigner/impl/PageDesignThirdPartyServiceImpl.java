/*
 * Creates page designs for outside callers and maintains the button-permission entries stored on
 * them. To create a design, a generated code is shared by a new activity, an application relation
 * and the PageDesign document. One application type also gets a business directory code and a
 * publish event. Permission updates discard the design's permission list (iamCondition) and
 * operate-template relations and rebuild both from the request. Two private helpers that share a
 * set of already-added keys do the rebuilding. Reading flattens the permission definitions into
 * one VO per referenced component. Deleting removes component references by key and componentId.
 */
package com.drarenor.athena.service.pageDesigner.impl;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.pagedesign.ButtonPermissionDefinition;
import com.drarenor.athena.domain.pagedesign.CustomComponent;
import com.drarenor.athena.domain.pagedesign.OperateTemplateRelate;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.pagedesignthirdparty.GetPageDesignCodeRequest;
import com.drarenor.athena.domain.pagedesign.pagedesignthirdparty.PageDesignAuthVO;
import com.drarenor.athena.domain.pagedesign.pagedesignthirdparty.PageDesignThirdPartyRequest;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.listener.businessListener.BusinessDirPublisher;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.dataEntry.PageDesignDateEntryService;
import com.drarenor.athena.service.pageDesigner.pagedesignthirdparty.PageDesignThirdPartyService;
import com.drarenor.athena.service.sourceTree.BusinessDirOtherServiceImpl;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.user.UserHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PageDesignThirdPartyServiceImpl implements PageDesignThirdPartyService {

    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    @Autowired
    private ActivityConfigsService activityConfigsService;

    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    @Autowired
    private Neo4jActivityService neo4jActivityService;

    @Autowired
    private PageUIElementDao pageUIElementDao;

    @Autowired
    private BusinessDirPublisher businessDirPublisher;

    @Autowired
    private BusinessMongoDao businessMongoDao;

    @Autowired
    private BusinessDirOtherServiceImpl businessDirOtherService;

    @Autowired
    PageDesignDateEntryService pageDesignDateEntryService;

    @Autowired
    private PageDesignDao pageDesignDao;

    /**
     * The application check runs after the code has been generated but before any write. An
     * unknown application therefore throws BusinessException with no activity, relation or page
     * design stored.
     */
    @Override
    public String getPageDesignCode(GetPageDesignCodeRequest request) {

        //根据系统空间生成页面设计code
        String applicationCode = request.getApplication();

        // This one value is reused as the activity code, the page design code, the application
        // relation code and the prefix of the custom component type.
        String pageDesignCode = buildGeneratorCodeUtil.createStandardCode(applicationCode, "DE");

        //判断系统空间是否存在
        Application application = applicationMongoDao.getApplication(applicationCode);
        if (null == application) {
            throw new BusinessException("The selected application does not exist");
        }

        //新增活动
        Neo4jActivity neo4jActivity = new Neo4jActivity();
        neo4jActivity.setCategory("DOUBLE-DOCUMENT-FORM");
        neo4jActivity.setTenantId("SYSTEM");
        neo4jActivity.setCode(pageDesignCode);
        neo4jActivity.setNameSpace(applicationCode);
        // The pattern yields twelve digits, year through minute. Two unnamed designs created
        // within the same minute therefore get the same default name.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
        LocalDateTime now = LocalDateTime.now();
        String dateTimeString = now.format(formatter);

        // A null or empty request name falls back to the fixed prefix plus the timestamp above.
        // This name then feeds every language entry, the relation and the event.
        String name = StringUtils.isNotEmpty(request.getPageDesignName()) ? request.getPageDesignName(): "作业" + dateTimeString;
        neo4jActivity.setName(name);

        // The activity's language map holds the same name for zh_CN, zh_TW and en_US under the
        // single key "name".
        Map<String, Map<String, String>> lang = new HashMap<>();
        Map<String,String> langName = new HashMap<>();
        langName.put("zh_CN",name);
        langName.put("zh_TW",name);
        langName.put("en_US",name);
        lang.put("name",langName);

        neo4jActivity.setLang(lang);
        // The branch is read from the current user, so this method needs a user bound to the
        // calling context.
        neo4jActivity.setBranch(UserHelper.getCurrentUser().getCurrentBranch());
        neo4jActivity.setLabels(ListUtil.toList("Activity"));
        neo4jActivity.setPattern("DATA_ENTRY");
        neo4jActivity.setSourceType("MODEL_DRIVEN");

        JSONObject extendFieldsNeo4j = new JSONObject();
        extendFieldsNeo4j.put("isFormio",false);
        neo4jActivity.setExtendFields(extendFieldsNeo4j);
        neo4jActivity.setWorkType("api");
        neo4jActivity.setActionId(request.getActionId());
        // The activity is written first; the application relation and the page design are written
        // only after it.
        neo4jActivityService.upsert(neo4jActivity);

        // 增加页面设计
        PageDesign pageDesign = new PageDesign();
        pageDesign.setApplication(applicationCode);
        pageDesign.setAuthorityPrefix(applicationCode + ":basicDataEntry");
        pageDesign.setCategory("DOUBLE-DOCUMENT-FORM");
        pageDesign.setCode(pageDesignCode);
        pageDesign.setServiceCode(applicationCode);
        pageDesign.setSimpleModelCode(pageDesignCode);
        pageDesign.setComeFromBusinessFlag(true);


        List<CustomComponent> customComponents = new ArrayList<>();
        CustomComponent customComponent = new CustomComponent();
        customComponent.setCategory("DATA_ENTRY");
        customComponent.setName("定制界面组件");
        // With a generated code X, the component type becomes "X-browse-page".
        customComponent.setType(pageDesignCode+"-browse-page");
        customComponents.add(customComponent);

        pageDesign.setCustomComponents(customComponents);
        pageDesign.setDependOnGroundEnd(false);
        // The detail DSL is flagged as customized and starts with an empty data-source map.
        // pageDslAddOrUpdateAuth later relies on detailDsl not being null.
        Dsl detailDsl = new Dsl();
        detailDsl.setIsCustomize(true);
        detailDsl.setDataSources(MapUtil.empty());
        pageDesign.setDetailDsl(detailDsl);



        Map<String, MultiLanguageDTO> pgLang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
        multiLanguageDTO.setZh_CN(name);
        multiLanguageDTO.setZh_TW(name);
        multiLanguageDTO.setEn_US(name);
        pgLang.put("name", multiLanguageDTO);
        pageDesign.setLang(pgLang);
        pageDesign.setMasterFromDataSourceName(true);
        pageDesign.setName(name);
        pageDesign.setPageDesignVersion("1");
        pageDesign.setPageDsl(new Dsl());

        pageDesign.setSourceType("MODEL_DRIVEN");
        pageDesign.setTenantId("SYSTEM");
        pageDesign.setWorkType("api");
        // This replaces the generated code assigned to simpleModelCode earlier, so the request's
        // value is what gets saved.
        pageDesign.setSimpleModelCode(request.getSimpleModelCode());
        pageDesign.setActionId(request.getActionId());
        pageDesign.setType("DOUBLE-DOCUMENT-FORM");


        ApplicationRelation applicationRelation = new ApplicationRelation();
        applicationRelation.setAppCode(application.getCode());
        applicationRelation.setAppName(application.getName());
        applicationRelation.setType("activity");
        applicationRelation.setCode(pageDesignCode);
        applicationRelation.setName(name);
        // The relation ties the application's code and name to the new activity code with type
        // "activity".
        mongoUserRepositoryDecorator.insert(applicationRelation);


        Integer appType = application.getAppType();
        // Only applications whose appType equals TYPE_TTT get a business code and an event. A null
        // appType takes the else branch and just saves the design.
        if(appType != null && AppTypeEnum.TYPE_TTT.getAppType().equals(appType)){

            String businessCode = "";
            // First looks for this application's business directory entry flagged isOther. If
            // there is none, returnBusinessCode with "resource_perspective" supplies the code.
            Criteria cri = Criteria.where("application").is(applicationCode).and("isOther").is(true);

            Query queryBusiness = new Query(cri);

            BusinessDirModel modelBusiness = businessMongoDao.findOne(queryBusiness);

            if(modelBusiness != null){
                businessCode = modelBusiness.getBusinessCode();
            }else{
                businessCode = businessDirOtherService.returnBusinessCode("resource_perspective", applicationCode);
            }

            pageDesign.setBusinessCode(businessCode);
            // The design is saved with its business code before the event is published, so event
            // consumers can find it.
            mongoUserRepositoryDecorator.save(pageDesign);
            //投入job
            BusinessDirEvent businessDirEvent = new BusinessDirEvent();

            businessDirEvent.setBusinessCode(businessCode);
            businessDirEvent.setType(BusinessDirEnum.PAGE_DESIGN.getType());
            businessDirEvent.setOperationType("create");
            businessDirEvent.setCode(pageDesignCode);
            businessDirEvent.setName(name);
            businessDirEvent.setCategory("DOUBLE-DOCUMENT-FORM");
            businessDirEvent.setLang(pgLang);
            businessDirPublisher.businessDirPublish(businessDirEvent);
        }else{
            mongoUserRepositoryDecorator.save(pageDesign);
        }

        return pageDesignCode;
    }

    /**
     * Deletion is delegated by code with source type MODEL_DRIVEN, using the IAM token of the
     * current thread.
     */
    @Override
    public void pageDesignDelete(String code) {
        activityConfigsService.deleteByCode(code, "MODEL_DRIVEN", CurThreadInfoUtils.getIamToken(), null);
    }

    @Override
    public List<PageDesignAuthVO> getPageDesignAuth(String code) {

        // A missing design throws. A design whose iamCondition is null or empty returns a new
        // empty list.
        PageDesign pgDb = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
        if(pgDb==null){
            throw new BusinessException("PageDesign does not exist!");
        }

        List<ButtonPermissionDefinition> iamCondition = pgDb.getIamCondition();

        if(CollectionUtils.isEmpty(iamCondition)){
            return new ArrayList<>();
        }

        List<PageDesignAuthVO> pageDesignAuthVOs = new ArrayList<>();

        // The output has one VO per referenced component, copying the parent definition's key. For
        // example, definition k1 with components c1 and c2 plus definition k2 with none gives two
        // VOs, both keyed k1. The VO name is not filled in here.
        for (ButtonPermissionDefinition buttonPermissionDefinition : iamCondition) {
            List<ButtonPermissionDefinition.ComponentData> refComponents = buttonPermissionDefinition.getRefComponents();
            if(CollectionUtils.isNotEmpty(refComponents)){
                for(ButtonPermissionDefinition.ComponentData refComponent:refComponents){
                    PageDesignAuthVO pageDesignAuthVO = new PageDesignAuthVO();
                    pageDesignAuthVO.setKey(buttonPermissionDefinition.getKey());
                    pageDesignAuthVO.setComponentId(refComponent.getComponentId());
                    pageDesignAuthVO.setComponentName(refComponent.getComponentName());
                    pageDesignAuthVO.setIsCustomize(refComponent.getIsCustomize());
                    pageDesignAuthVO.setLang(refComponent.getLang());
                    pageDesignAuthVOs.add(pageDesignAuthVO);
                }
            }
        }

        return pageDesignAuthVOs;
    }

    /**
     * Appends one DATA_ENTRY_PERFORM relation per auth, targeting its componentId and
     * componentName, with an empty template list. A null list on the design is replaced by a new
     * one before the append.
     */
    private void handleOperateAuthRelates(PageDesign pgDb, PageDesignAuthVO pageDesignAuthVO) {

        List<OperateTemplateRelate> operateCustomTemplateRelates = pgDb.getOperateCustomTemplateRelates();
        operateCustomTemplateRelates = operateCustomTemplateRelates == null ? new ArrayList<OperateTemplateRelate>() : operateCustomTemplateRelates;

        OperateTemplateRelate operateTemplateRelate = new OperateTemplateRelate();
        operateTemplateRelate.setPattern("DATA_ENTRY_PERFORM");
        operateTemplateRelate.setTargetId(pageDesignAuthVO.getComponentId());
        operateTemplateRelate.setTargetName(pageDesignAuthVO.getComponentName());
        operateTemplateRelate.setTemplates(Lists.newArrayList());

        operateCustomTemplateRelates.add(operateTemplateRelate);

        pgDb.setOperateCustomTemplateRelates(operateCustomTemplateRelates);

    }

    /**
     * Groups auths by key: the first auth with a key creates a definition, and later auths with
     * that key only add their component to it. For example, auths (k1,c1), (k1,c2), (k2,c3)
     * produce k1 referencing c1 and c2, and k2 referencing c3. The method needs iamCondition to be
     * a mutable list, which the caller resets before the loop.
     */
    private void handleIamCondition(PageDesign pgDb, PageDesignAuthVO pageDesignAuthVO,Set<String> addKeySet) {

        List<ButtonPermissionDefinition.ComponentData> componentDataList = new ArrayList<>();

        ButtonPermissionDefinition.ComponentData componentData = new ButtonPermissionDefinition.ComponentData();
        componentData.setComponentId(pageDesignAuthVO.getComponentId());
        componentData.setComponentName(pageDesignAuthVO.getComponentName());
        componentData.setIsCustomize(true);
        componentData.setLang(pageDesignAuthVO.getLang());

        componentDataList.add(componentData);

        // addKeySet mirrors the keys already present in iamCondition. It starts empty together
        // with the reset list, so the existing definition is always found here.
        if(addKeySet.contains(pageDesignAuthVO.getKey())){
            // key already defined: attach this component to the existing definition
            pgDb.getIamCondition().stream()
                    .filter(definition -> Objects.equals(definition.getKey(), pageDesignAuthVO.getKey()))
                    .findFirst()
                    .ifPresent(definition -> definition.getRefComponents().add(componentData));
            // This branch returns without writing; the caller's final update persists the added
            // component.
            return;
        }

        ButtonPermissionDefinition buttonPermissionDefinition = new ButtonPermissionDefinition();
        buttonPermissionDefinition.setActionId(pgDb.getCode());
        buttonPermissionDefinition.setActionName(pgDb.getName());
        buttonPermissionDefinition.setDefaultValue("allow");
        buttonPermissionDefinition.setIsCustom(false);
        buttonPermissionDefinition.setKey(pageDesignAuthVO.getKey());
        buttonPermissionDefinition.setLang(pageDesignAuthVO.getLang());
        buttonPermissionDefinition.setName(pageDesignAuthVO.getName());
        // The allowed values are stored twice, as a JSON array string and as a list. The default
        // is "allow".
        buttonPermissionDefinition.setParameter("[\"allow\",\"hidden\",\"disabled\"]");
        buttonPermissionDefinition.setType("single");
        buttonPermissionDefinition.setTypeParameter(ListUtil.toList("allow","hidden","disabled"));
        buttonPermissionDefinition.setRefComponents(componentDataList);

        pgDb.getIamCondition().add(buttonPermissionDefinition);

        addKeySet.add(pageDesignAuthVO.getKey());

        // Each new key writes the design at once. The caller writes again after the loop, and that
        // later write also carries the detailDsl relations.
        pageDesignDao.update(pgDb);

    }

    /**
     * Replaces rather than merges: every existing permission definition and operate-template
     * relation is dropped and rebuilt from the request.
     */
    @Override
    public void pageDesignAddOrUpdateAuth(PageDesignThirdPartyRequest pageDesignThirdPartyRequest) {
        String code = pageDesignThirdPartyRequest.getCode();

        PageDesign pgDb = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
        if(pgDb==null){
            throw new BusinessException("PageDesign does not exist!");
        }

        // Duplicate componentIds are rejected before anything changes. For example, auths with c1,
        // c1, c2 give a set of size 2 against a list of size 3, so the method throws.
        Set<String> componentIdSet = pageDesignThirdPartyRequest.getPageDesignAuths().stream().map(PageDesignAuthVO::getComponentId).collect(Collectors.toSet());

        if(pageDesignThirdPartyRequest.getPageDesignAuths().size()!=componentIdSet.size()){
            throw new BusinessException("The componentId is not unique!");
        }

        // Both lists must be non-null and empty here. handleIamCondition adds to iamCondition
        // directly, and addKeySet assumes no earlier keys.
        pgDb.setIamCondition(new ArrayList<>());
        pgDb.setOperateCustomTemplateRelates(new ArrayList<>());

        Set<String> addKeySet = new HashSet<>();

        pageDesignThirdPartyRequest.getPageDesignAuths().forEach(auth->{

            // Language data is initialized first, because both helpers copy auth.getLang() into
            // what they build.
            auth.initLang(auth);

            handleOperateAuthRelates(pgDb, auth);

            handleIamCondition(pgDb, auth,addKeySet );
        });

        // The detail DSL receives the same list object that was rebuilt on the design, so both
        // describe the same relations.
        pgDb.getDetailDsl().setOperateCustomTemplateRelates(pgDb.getOperateCustomTemplateRelates());

        pageDesignDao.update(pgDb);
    }


    @Override
    public void pageDesignDeleteAuth(PageDesignThirdPartyRequest pageDesignThirdPartyRequest) {
        String code = pageDesignThirdPartyRequest.getCode();

        PageDesign pgDb = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
        if(pgDb==null){
            throw new BusinessException("PageDesign does not exist!");
        }


        // For each auth, only the first definition with a matching key is touched, and all of its
        // components with the auth's componentId are removed. Unmatched keys are ignored, and a
        // definition left with no components is kept.
        pageDesignThirdPartyRequest.getPageDesignAuths().forEach(auth->{
            pgDb.getIamCondition().stream().filter(buttonPermissionDefinition -> buttonPermissionDefinition.getKey().equals(auth.getKey())).findFirst().ifPresent(v->{
                if(!CollectionUtils.isEmpty(v.getRefComponents())){
                    v.getRefComponents().removeIf(componentData -> componentData.getComponentId().equals(auth.getComponentId()));
                }
            });
        });
        // All removals are persisted with one update after the loop.
        pageDesignDao.update(pgDb);
    }
}
