/*
 * Builds a resource-view tree of an application's business artefacts from MongoDB, and keeps each
 * stored per-business tree up to date when change events arrive. The query path starts at
 * queryListOfSource, or at queryListOfSourceRefresh for a single kind. It reads the application's
 * BusinessDirModel records and collects their business codes. Each queryBusinessDir* method then
 * runs its own query for one artefact kind, wraps the hits as leaves under a folder node and
 * appends that folder to a shared list. The listener path (businessDealMonitor,
 * businessDealService, businessDealModel) loads one stored BusinessDirModel by business code. It
 * either removes one child node or rebuilds the matching folder's children from the database, then
 * writes the whole model back. No state is kept between calls apart from the injected
 * collaborators; every call builds its lists fresh.
 */
package com.drarenor.athena.service.sourceTree;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.excel.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.BusinessDirTreeInfo;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.sourceTree.QuerySourceTreeDto;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.sourceTree.service.SourceTreeService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.TranslateUtil;
import com.drarenor.athena.utils.pageDesignModel.BusinessResourceTreeUtil;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * 根据资源获取到数据源
 */
@Slf4j
@Service
public class SourceTreeServiceImpl implements SourceTreeService {

    /**
     * Every read in this class goes through this decorator's find, which takes a Spring Data Query
     * and an entity class, for both the query view and the listeners.
     */
    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Loads a stored BusinessDirModel by business code and writes it back whole with updateById;
     * only the listener methods use it.
     */
    @Resource
    private BusinessMongoDao businessMongoDao;

    /**
     * Used once per job-folder build, to translate the four page-design node names in a single
     * batch call.
     */
    @Resource
    private TranslateService translateService;

    /**
     * Builds a node's lang map from an entity's lang map, a source key, the target key
     * businessSubName and the plain name.
     */
    @Autowired
    private TranslateUtil translateUtil;

    /**
     * Supplies folder nodes: createSourceFolderOfType for the freshly built query view, and
     * createParentFolder when a folder must be added to a stored tree.
     */
    @Resource
    private BusinessDirOtherServiceImpl businessDirOtherServiceImpl;

    /**
     * 资源视角--查用应用视角的树
     */
    @Override
    public BusinessDirModel queryListOfSource(QuerySourceTreeDto dto) {
        // 创建一个返回值对象
        BusinessDirModel result = new BusinessDirModel();
        // The application is echoed on the result even when no tree is built, so the caller always
        // gets it back.
        result.setApplication(dto.getApplication());
        // 业务模型
        initBusinessDirModelOfSource(dto.getApplication(), result);
        // An application with no business directories returns here with only the application set,
        // because the tree was never assigned.
        if (null == result.getBusinessDirTree() || CollUtil.isEmpty(result.getBusinessDirTree())){
            return result;
        }
        //移除结果中的空的businessDirTree
        List<BusinessDirTreeInfo> businessDirTrees = result.getBusinessDirTree();
        if (CollUtil.isNotEmpty(businessDirTrees)) {
            // Keeps only top-level folders that have at least one child node.
            List<BusinessDirTreeInfo> filteredTrees = businessDirTrees.stream()
                    .filter(data -> CollUtil.isNotEmpty(data.getBusinessDirTree()))
                    .collect(Collectors.toList());
            // When every folder is childless, the filtered list is empty and the unfiltered list
            // stays on the result unchanged.
            if (CollUtil.isNotEmpty(filteredTrees)) {

                // 解决模型分类，需要校验其下是否存在模型信息，不存在则移除模型信息
                for (BusinessDirTreeInfo tree : filteredTrees) {
                    // Only the first EVENT folder is cleaned. Its per-model subfolders from the
                    // multi-model branch can be empty when no event's modelId matched that model.
                    if (Objects.equals(tree.getType(), BusinessDirEnum.EVENT.getType())){
                        filterEmptyModelFolders(tree.getBusinessDirTree());
                        break;
                    }
                }

                result.setBusinessDirTree(filteredTrees);
                return result;
            }
        }
        return result;
    }

    /**
     * Removes direct children that have no children of their own. It goes one level deep only and
     * leaves a null or empty list untouched. Applied to the event folder, it drops model folders
     * that received no events.
     */
    private void filterEmptyModelFolders(List<BusinessDirTreeInfo> businessDirTree){
        if (CollUtil.isEmpty(businessDirTree)){
            return;
        }
        businessDirTree.removeIf(businessDirTreeInfo -> CollUtil.isEmpty(businessDirTreeInfo.getBusinessDirTree()));
    }

    /**
     * Fills businessDir's tree with one folder per artefact kind that has rows, in this order:
     * model, data view, job, event, service, process, monitor. That order becomes the order of the
     * top-level folders.
     */
    private void initBusinessDirModelOfSource(String application, BusinessDirModel businessDir) {
        try {
            // 1、查询应用下的业务目录
            List<BusinessDirModel> dirs = mongoMultiVersionsRepositoryDecorator.find(BusinessResourceTreeUtil.buildQuery("application", application), BusinessDirModel.class);
            // 2、设置资源树结构
            if (CollUtil.isEmpty(dirs)) {
                // With no business directory there are no business codes to filter by, so the tree
                // stays null.
                return;
            }
            // Every later query is restricted to these business codes with an in-filter, so
            // artefacts whose business code is not one of this application's directories never
            // appear.
            List<String> businessCodes = dirs.stream().map(BusinessDirModel::getBusinessCode).collect(Collectors.toList());
            // Shared accumulator: each of the seven query methods appends at most one top-level
            // folder to it.
            List<BusinessDirTreeInfo> businessDirList = new ArrayList<>();
            // 1、业务模型
            queryBusinessDirModel(application, businessDirList, businessCodes);
            // 2、视图
            queryBusinessDirDataView(application, businessDirList, businessCodes);
            // 3、业务作业
            queryBusinessDirPageDesign(application, businessDirList, businessCodes);
            // 4、事件
            queryBusinessDirEvent(application, businessDirList, businessCodes);
            // 5、服务
            queryBusinessDirService(application, businessDirList, businessCodes);
            // 6、流程
            queryBusinessDirProcess(application, businessDirList, businessCodes);
            // 7、侦测
            queryBusinessDirMonitor(application, businessDirList, businessCodes);
            // Set only after all seven queries have run. Each of them logs and swallows its own
            // exceptions, so a kind that fails just leaves its folder out.
            businessDir.setBusinessDirTree(businessDirList);
        } catch (Exception e) {
            // Reached when the directory lookup or the final assignment fails; the cause is
            // wrapped unchanged in an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Model folder: reads the application's models tied to the business codes whose abandon field
     * is not 1 (in MongoDB, ne also matches documents lacking the field). It sorts them oldest
     * first by createDate and turns each into one leaf.
     */
    private void queryBusinessDirModel(String application, List<BusinessDirTreeInfo> businessDirList, List<String> businessCodes) {
        try {
            Criteria criteria = Criteria.where("application").is(application).and("abandon").ne(1).and("relateBusinessCode").in(businessCodes);
            Query query = new Query(criteria);
            List<PageDesignModel> pageDesignModels = mongoMultiVersionsRepositoryDecorator.find(query, PageDesignModel.class);
            if (CollUtil.isNotEmpty(pageDesignModels)) {
                // 按照时间排序
                pageDesignModels.sort(Comparator.comparing(MongoBaseDto::getCreateDate));
                // 1、父结构
                BusinessDirTreeInfo businessDirModelParent =
                        businessDirOtherServiceImpl.createSourceFolderOfType(BusinessDirEnum.MODEL_DESIGN.getName(), BusinessDirEnum.MODEL_DESIGN.getType());
                // 查询当前模型所关联的业务
                Criteria dirCri = Criteria.where("businessCode").in(businessCodes);
                // Loads the business directories again, by code only, so that each model can copy
                // its directory's isOther flag.
                List<BusinessDirModel> businessDirModels = mongoMultiVersionsRepositoryDecorator.find(new Query(dirCri), BusinessDirModel.class);
                // Duplicate business codes keep the first directory returned; for example, two
                // rows with code B1 resolve to the earlier one, and no exception is thrown.
                Map<String, BusinessDirModel> convertListToMap = businessDirModels.stream().collect(
                        Collectors.toMap(BusinessDirModel::getBusinessCode, // 使用businessCode作为键
                                businessDir -> businessDir, // 值就是businessDir实体本身
                                (existing, replacement) -> existing // 如果有重复的键，选择第一个出现的
                        ));
                // 2、子节点
                List<BusinessDirTreeInfo> businessDirModelList = businessDirModelParent.getBusinessDirTree();
                // Models are added in sorted order, one leaf each. A model whose
                // relateBusinessCode has no directory in the map gets isOther false.
                pageDesignModels.forEach(pageDesignModel -> {
                    // 子结构
                    String relateBusinessCode = pageDesignModel.getRelateBusinessCode();
                    BusinessDirModel businessDir = convertListToMap.get(relateBusinessCode);
                    boolean isOther = businessDir != null ? businessDir.getIsOther() : false;
                    // 获取模型
                    BusinessDirTreeInfo businessDirModel =
                            new BusinessDirTreeInfo().setType(BusinessDirEnum.MODEL.getType())
                                    .setLang(BusinessResourceTreeUtil.handleModelMultiLang(pageDesignModel.getLang()))
                                    .setBusinessSubCode(pageDesignModel.getCode()).setBusinessSubName(pageDesignModel.getName())
                                    .setBusinessCode(relateBusinessCode).setIsOther(isOther).setServiceCode(pageDesignModel.getServiceCode())
                                    .setPath(BusinessDirEnum.MODEL.getPath() + pageDesignModel.getRelateBusinessCode() + "/" + pageDesignModel.getCode() + "/" + pageDesignModel.getServiceCode())
                                    .setModelType(pageDesignModel.getModelType());
                    // The path is the MODEL path prefix followed by business code, model code and
                    // service code; for example, B1, m1 and s1 give the prefix then B1/m1/s1. The
                    // rebuild in editOrAddModel leaves out the service code segment.
                    businessDirModelList.add(businessDirModel);
                });
                // Setting the list back makes sure the folder holds these children whether or not
                // getBusinessDirTree returned a live list.
                businessDirModelParent.setBusinessDirTree(businessDirModelList);
                businessDirList.add(businessDirModelParent);
            }
        } catch (Exception e) {
            // A failure here only drops the model folder; the other kinds are still built.
            log.error("资源树视角下查询模型发生错误: {}", e.getMessage(), e);
        }
    }

    private void queryBusinessDirEvent(String application, List<BusinessDirTreeInfo> businessDirList, List<String> businessCodeLists) {
        try {
            Criteria criteria = Criteria.where("application").is(application).and("bizCode").in(businessCodeLists);
                Query query = new Query(criteria);
                List<Event> events = mongoMultiVersionsRepositoryDecorator.find(query, Event.class);
                // An empty result adds no event folder at all.
                if (CollUtil.isNotEmpty(events)) {
                    // 1、父结构树
                    BusinessDirTreeInfo businessDirEventParent = businessDirOtherServiceImpl.createSourceFolderOfType(BusinessDirEnum.EVENT.getName(), BusinessDirEnum.EVENT.getType());
                    // Per-model folders are appended to this list first and the custom folder
                    // last.
                    List<BusinessDirTreeInfo> businessDirEventlList = businessDirEventParent.getBusinessDirTree();

                    // 1.1、系统自动生成-按照模型分组
                    List<Event> autoEvents = events.stream().filter(d-> !d.getIsCustomDir()).collect(Collectors.toList());
                    // Auto events are handled first, so their model folders come before the custom
                    // folder.
                    if (CollUtil.isNotEmpty(autoEvents)){
                        // Groups auto events by business code; for example, events with bizCode
                        // B1, B1 and B2 give a B1 group of two and a B2 group of one. The groups
                        // have no fixed iteration order.
                        Map<String, List<Event>> groupAutoEvents = autoEvents.stream().collect(Collectors.groupingBy(Event::getBizCode));
                        // 业务模型
                        Set<String> businessCodes = groupAutoEvents.keySet();
                        for (String businessCode : businessCodes) {
                            // Runs one query per business code to fetch its models, filtered only
                            // by relateBusinessCode, with no application or abandon condition.
                            List<PageDesignModel> models = mongoMultiVersionsRepositoryDecorator.find(BusinessResourceTreeUtil.buildQuery("relateBusinessCode", businessCode), PageDesignModel.class);
                            if (CollUtil.isEmpty(models)){
                                // Events whose business code has no model are left out of the
                                // tree.
                                continue;
                            }
                            // 在系统自动生成的目录中，在【系统自动生成】的文件中也会存在模型文件，【系统自动生成】中不需要模型的文件夹，只需要模型文件夹下面的事件
                            if (models.size() == 1){
                                PageDesignModel model = models.get(0);
                                String name = Optional.ofNullable(model).map(PageDesignModel::getCode).orElse(null);
                                // Model folders reuse the CUSTOMER_EVENT type as their node type,
                                // the same type as the custom folder.
                                BusinessDirTreeInfo businessDirEventAuto = businessDirOtherServiceImpl.createSourceFolderOfType(name, BusinessDirEnum.CUSTOMER_EVENT.getType());
                                List<Event> eventsLists = groupAutoEvents.get(businessCode);
                                // 创建公共结构体
                                List<BusinessDirTreeInfo> businessDirEventAutoList = new ArrayList<>();
                                if (CollUtil.isNotEmpty(eventsLists)){
                                    // Sorted oldest first, so leaves appear in creation order.
                                    eventsLists.sort(Comparator.comparing(MongoBaseDto::getCreateDate));
                                    assembleEventCommon(eventsLists, businessDirEventAutoList);
                                    businessDirEventAuto.setBusinessDirTree(businessDirEventAutoList);
                                }
                                // The folder is added even if it got no leaves; queryListOfSource
                                // removes such folders afterwards.
                                businessDirEventlList.add(businessDirEventAuto);
                            } else if (models.size() > 1){
                                // 如果存在多个模型，则根据模型id匹配事件所属分类
                                for (PageDesignModel mo : models){
                                    // With several models, each gets its own folder, and an event
                                    // lands in the folder whose model code equals the event's
                                    // modelId. For example, models m1 and m2 with events of
                                    // modelId m1 and m3 give m1 one leaf, m2 none, and the m3
                                    // event no place at all.
                                    BusinessDirTreeInfo businessDirEventAuto = businessDirOtherServiceImpl.createSourceFolderOfType(Optional.ofNullable(mo).map(PageDesignModel::getCode).orElse(null), BusinessDirEnum.CUSTOMER_EVENT.getType());
                                    // 创建公共结构体
                                    List<BusinessDirTreeInfo> businessDirEventAutoList = new ArrayList<>();
                                    List<Event> eventsLists = groupAutoEvents.get(businessCode);
                                    // The shared group list is re-sorted for every model. The sort
                                    // is stable, so repeating it changes nothing after the first
                                    // pass.
                                    eventsLists.sort(Comparator.comparing(MongoBaseDto::getCreateDate));
                                    for (Event event: eventsLists){
                                        assert mo != null;
                                        if (mo.getCode().equals(event.getModelId())){
                                        // 创建事件
                                        BusinessDirTreeInfo businessEvent = new BusinessDirTreeInfo().setAutoGenerateFlag(event.getAutoGenerateFlag())
                                                .setBusinessSubCode(event.getObjectId()).setBusinessSubName(event.getEventName())
                                                .setBusinessCode(event.getBizCode()).setEventType(event.getEventType())
                                                .setType(BusinessDirEnum.EVENT.getSubPath())
                                                .setPath(BusinessDirEnum.EVENT.getPath() + event.getBizCode() + "/" + event.getObjectId());
                                        // Unlike assembleEventCommon, this branch copies the raw
                                        // eventName language entry straight under businessSubName
                                        // without going through translateUtil. A missing entry
                                        // becomes a null value in the map.
                                        Map<String, MultiLanguageDTO> lang = new HashMap<>();
                                        MultiLanguageDTO name = event.getLang().get("eventName");
                                        lang.put("businessSubName", name);
                                        businessEvent.setLang(lang);
                                        businessDirEventAutoList.add(businessEvent);
                                        }
                                    }
                                    // Empty model folders are kept here; queryListOfSource prunes
                                    // them, but queryListOfSourceRefresh returns them as they are.
                                    businessDirEventAuto.setBusinessDirTree(businessDirEventAutoList);
                                    businessDirEventlList.add(businessDirEventAuto);
                                }
                            }
                        }
                    }
                    // 1.2、自定义目录
                    List<Event> manualEvents = events.stream().filter(Event::getIsCustomDir).collect(Collectors.toList());
                    // Custom events go into one folder named and typed CUSTOMER_EVENT, sorted
                    // oldest first.
                    if (CollUtil.isNotEmpty(manualEvents)) {
                        manualEvents.sort(Comparator.comparing(MongoBaseDto::getCreateDate));
                        // 自定义目录
                        BusinessDirTreeInfo businessDirEventCus = businessDirOtherServiceImpl.createSourceFolderOfType(BusinessDirEnum.CUSTOMER_EVENT.getName(), BusinessDirEnum.CUSTOMER_EVENT.getType());
                        List<BusinessDirTreeInfo> businessDirEventCusList = new ArrayList<>();
                        assembleEventCommon(manualEvents, businessDirEventCusList);
                        businessDirEventCus.setBusinessDirTree(businessDirEventCusList);
                        businessDirEventlList.add(businessDirEventCus);
                    }
                    // 父子组装
                    businessDirEventParent.setBusinessDirTree(businessDirEventlList);
                    businessDirList.add(businessDirEventParent);
                }
        } catch (Exception e) {
            // Any exception, for example from a null lang map, drops the whole event folder while
            // the other kinds are still built.
            log.error("资源树视角下查询事件发生错误: {}", e.getMessage(), e);
        }
    }

    /**
     * Turns each event into a leaf, appending them in the order given; callers sort beforehand.
     * The path is the EVENT prefix followed by bizCode and objectId, so B1 and e1 give the prefix
     * then B1/e1.
     */
    private void assembleEventCommon(List<Event> events, List<BusinessDirTreeInfo> businessDirEventList) {
        events.forEach(event -> {
            BusinessDirTreeInfo businessEvent = new BusinessDirTreeInfo()
                    .setAutoGenerateFlag(event.getAutoGenerateFlag())
                    .setBusinessSubCode(event.getObjectId())
                    .setBusinessSubName(event.getEventName())
                    .setBusinessCode(event.getBizCode())
                    .setEventType(event.getEventType())
                    .setType(BusinessDirEnum.EVENT.getSubPath())
                    .setPath(BusinessDirEnum.EVENT.getPath() + event.getBizCode() + "/" + event.getObjectId());
            // Maps the event's eventName language entry onto the key businessSubName, passing the
            // event name as well.
            Map<String, MultiLanguageDTO> multiLangByMulti = translateUtil.getMultiLangByMulti(event.getLang(), "eventName", "businessSubName", event.getEventName());
            businessEvent.setLang(multiLangByMulti);
            businessDirEventList.add(businessEvent);
        });
    }

    /**
     * Process folder: selects processes by application and business code, sorts them oldest first
     * and makes one leaf each, carrying the trigger type.
     */
    private void queryBusinessDirProcess(String application, List<BusinessDirTreeInfo> businessDirList, List<String> businessCodes) {
        try {
            Criteria criteria = Criteria.where("application").is(application).and("businessCode").in(businessCodes);
            Query query = new Query(criteria);
            List<com.drarenor.athena.mongodb.domain.process.Process> processes = mongoMultiVersionsRepositoryDecorator.find(query, com.drarenor.athena.mongodb.domain.process.Process.class);
            if (CollUtil.isNotEmpty(processes)) {
                // Drops processes with a blank business code; if none remain, the method returns
                // before creating the folder, so no empty process folder is added.
                processes = processes.stream()
                        .filter(d-> StringUtils.isNotBlank(d.getBusinessCode())).collect(Collectors.toList());
                if(CollUtil.isEmpty(processes)){
                    log.info("资源视角下查询流程为空");
                    return;
                }
                // 按照时间排序
                processes.sort(Comparator.comparing(MongoBaseDto::getCreateDate));
                // 1、父结构树
                BusinessDirTreeInfo businessDirProcessParent = businessDirOtherServiceImpl.createSourceFolderOfType(BusinessDirEnum.BUSINESS_PROCESS.getName(), BusinessDirEnum.BUSINESS_PROCESS.getType());
                List<BusinessDirTreeInfo> businessDirParentlList = businessDirProcessParent.getBusinessDirTree();
                // 2、流程子结构
                processes.forEach(process -> {
                    // 子结构
                    BusinessDirTreeInfo businessDirProcess = new BusinessDirTreeInfo().setBusinessCode(process.getBusinessCode())
                            .setBusinessSubName(process.getProcessName()).setBusinessSubCode(process.getCode())
                            .setType(BusinessDirEnum.BUSINESS_PROCESS.getSubPath())
                            .setPath(BusinessDirEnum.BUSINESS_PROCESS.getPath() + process.getBusinessCode() + "/" + process.getCode())
                            .setTriggerType(process.getTriggerType());
                    // The process name's language entry becomes the leaf's businessSubName entry.
                    Map<String, MultiLanguageDTO> multiLangByMulti = translateUtil.getMultiLangByMulti(process.getLang(), "processName", "businessSubName", process.getProcessName());
                    businessDirProcess.setLang(multiLangByMulti);
                    businessDirParentlList.add(businessDirProcess);
                });
                // 再次拼接
                businessDirProcessParent.setBusinessDirTree(businessDirParentlList);
                // At most one process folder is appended per call.
                businessDirList.add(businessDirProcessParent);
            }
        } catch (Exception e) {
            log.error("资源树视角下查询流程发生错误: {}", e.getMessage(), e);
        }
    }

    /**
     * Data-view folder: views are grouped by model and product code into per-model subfolders, and
     * each subfolder's views are sorted oldest first.
     */
    private void queryBusinessDirDataView(String application, List<BusinessDirTreeInfo> businessDirList, List<String> businessCodes) {
        try {
            Criteria criteria = Criteria.where("application").is(application).and("businessCode").in(businessCodes);
            Query query = new Query(criteria);
            // 数据视图的生成
            List<DataView> dataViews = mongoMultiVersionsRepositoryDecorator.find(query, DataView.class);
            if (CollUtil.isNotEmpty(dataViews)) {
                // 1、父结构
                BusinessDirTreeInfo businessDirParent = businessDirOtherServiceImpl.createSourceFolderOfType(BusinessDirEnum.DATA_VIEW.getName(), BusinessDirEnum.DATA_VIEW.getType());
                // 1.1、父下的子结构
                List<BusinessDirTreeInfo> businessDirParentlList = businessDirParent.getBusinessDirTree();

                // 2、将视图数据按照模型id、业务相同进行分组
                Map<String, List<DataView>> groupAutoDataViews = dataViews.stream().collect(Collectors.groupingBy(dataView -> dataView.getModelId() + "_" + dataView.getProductCode()));
                // The grouping key joins modelId and productCode with an underscore; for example,
                // m1 and p1 give m1_p1, and a null modelId gives null_p1. The same model under two
                // product codes therefore yields two subfolders, both named m1.
                Set<String> modeIdAndProductCodes = groupAutoDataViews.keySet();
                for(String modeIdAndProductCode : modeIdAndProductCodes){
                    List<DataView> lists = groupAutoDataViews.get(modeIdAndProductCode);
                    // groupingBy never yields an empty group, so this skip is not taken for keys
                    // from keySet.
                    if (CollUtil.isEmpty(lists)){
                        continue;
                    }
                    // 3、针对相同的模型，创建模型文件夹，其下挂载的是模型所包含的视图
                    BusinessDirTreeInfo businessDirModel = businessDirOtherServiceImpl.createSourceFolderOfType(lists.get(0).getModelId(), "dataViewBusiness");
                    List<BusinessDirTreeInfo> businessDirModeltlList = new ArrayList<>();
                    // 按照时间排序
                    if (CollUtil.isNotEmpty(lists)) {
                        // Sorting happens inside each group only; the order of the subfolders
                        // follows the map's key order.
                        lists.sort(Comparator.comparing(MongoBaseDto::getCreateDate));
                        // 4、子结构，也就是视图列表
                        lists.forEach(dataView -> {
                            // 子结构
                            BusinessDirTreeInfo businessDirDataView = new BusinessDirTreeInfo().setBusinessCode(dataView.getBusinessCode()).setModelId(dataView.getModelId())
                                    .setBusinessSubName(dataView.getName()).setBusinessSubCode(dataView.getCode())
                                    .setType(BusinessDirEnum.DATA_VIEW.getSubPath())
                                    .setPath(BusinessDirEnum.DATA_VIEW.getPath() + dataView.getBusinessCode() + "/" + dataView.getCode())
                                    .setServiceCode(dataView.getProductCode())
                                    .setSort(dataView.getSort())
                                    .setCreateDate(dataView.getCreateDate())
                                    .setDefaultView(dataView.getIsDefault()).setViewType(dataView.getViewType())
                                    .setDescription(dataView.getDescription());
                            // The name entry is stored under both businessSubName and name,
                            // alongside description; missing entries are stored as null values.
                            Map<String, MultiLanguageDTO> lang = new HashMap<>();
                            MultiLanguageDTO name = dataView.getLang().get("name");
                            MultiLanguageDTO description = dataView.getLang().get("description");
                            lang.put("businessSubName", name);
                            lang.put("name", name);
                            lang.put("description", description);
                            businessDirDataView.setLang(lang);
                            // Action type, default flag, sort value and create date are copied so
                            // the client can tell the views apart.
                            businessDirDataView.setActionType(dataView.getActionType());
                            businessDirModeltlList.add(businessDirDataView);
                        });
                        businessDirModel.setBusinessDirTree(businessDirModeltlList);
                        businessDirParentlList.add(businessDirModel);
                    }
                }
                // 父子组装
                businessDirParent.setBusinessDirTree(businessDirParentlList);
                businessDirList.add(businessDirParent);
            }
        } catch (Exception e) {
            // Any failure, such as a view with a null lang map, drops the whole data-view folder.
            log.error("资源树视角下查询视图发生错误: {}", e.getMessage(), e);
        }
    }

    /**
     * Service folder: templates are selected by applicationCode, not application, and are kept in
     * the order the database returns them, without sorting.
     */
    private void queryBusinessDirService(String application, List<BusinessDirTreeInfo> businessDirList, List<String> businessCodes) {
        try {
            Criteria criteria = Criteria.where("applicationCode").is(application).and("businessCode").in(businessCodes);
            Query query = new Query(criteria);
            List<AdTemplate> adTemplates = mongoMultiVersionsRepositoryDecorator.find(query, AdTemplate.class);
            // The lang map is passed through from the template unchanged, without translateUtil.
            if (CollUtil.isNotEmpty(adTemplates)) {
                // 1、父结构
                BusinessDirTreeInfo businessDirParent = businessDirOtherServiceImpl.createSourceFolderOfType(BusinessDirEnum.SERVICE.getName(), BusinessDirEnum.SERVICE.getType());
                // 2、子结构
                List<BusinessDirTreeInfo> businessDirParentList = adTemplates.stream().map(adTemplate ->
                        new BusinessDirTreeInfo().setBusinessCode(adTemplate.getBusinessCode())
                                .setLang(adTemplate.getLang())
                                .setBusinessSubName(adTemplate.getName()).setBusinessSubCode(adTemplate.getObjectId())
                                .setType(BusinessDirEnum.SERVICE.getSubPath())
                                .setPath(BusinessDirEnum.SERVICE.getPath() + adTemplate.getBusinessCode() + "/" + adTemplate.getObjectId()))
                                .collect(Collectors.toList());
                // 3、父子组装
                businessDirParent.setBusinessDirTree(businessDirParentList);
                // Leaf paths are the SERVICE prefix followed by business code and objectId.
                businessDirList.add(businessDirParent);
            }
        } catch (Exception e) {
            log.error("资源树视角下查询服务发生错误: {}", e.getMessage(), e);
        }
    }

    /**
     * Job folder: each page design becomes a node that, depending on its category, holds zero, one
     * or two fixed child nodes for data-entry screens.
     */
    private void queryBusinessDirPageDesign(String application, List<BusinessDirTreeInfo> businessDirList, List<String> businessCodes) {
        try {
            Criteria criteria = Criteria.where("application").is(application).and("businessCode").in(businessCodes);
            Query query = new Query(criteria);
            List<PageDesign> pageDesigns = mongoMultiVersionsRepositoryDecorator.find(query, PageDesign.class);
            if (CollUtil.isNotEmpty(pageDesigns)) {
                // 1、父结构
                BusinessDirTreeInfo businessDirParent = businessDirOtherServiceImpl.createSourceFolderOfType(BusinessDirEnum.JOB.getName(), BusinessDirEnum.JOB.getType());
                // 2、子结构
                List<BusinessDirTreeInfo> businessDirParentlList = businessDirParent.getBusinessDirTree();


                // 对于各个节点的多语言进行提取
                Map<String, String> content = new HashMap<>();
                // These four entries, keyed by node type, are translated in one batch and handed
                // to the child-node helpers, so the helpers do not translate per page design.
                content.put(BusinessDirEnum.DATA_ENTRY_DESIGN.getType(), BusinessDirEnum.DATA_ENTRY_DESIGN.getName());
                content.put(BusinessDirEnum.DATA_ENTRY_BROWSE.getType(), BusinessDirEnum.DATA_ENTRY_BROWSE.getName());
                content.put(BusinessDirEnum.DATA_ENTRY_EDIT.getType(), BusinessDirEnum.DATA_ENTRY_EDIT.getName());
                content.put(BusinessDirEnum.DATA_ENTRY_RULE.getType(), BusinessDirEnum.DATA_ENTRY_RULE.getName());
                // The result maps each node type to its businessSubName language entries.
                Map<String, Map<String, MultiLanguageDTO>> businessSubNameLang = translateService.translateBatch(content, "businessSubName");


                for (PageDesign pageDesign : pageDesigns) {
                    // 子结构
                    BusinessDirTreeInfo businessDirModel = new BusinessDirTreeInfo()
                            .setType(BusinessDirEnum.PAGE_DESIGN.getType())
                            .setBusinessSubCode(pageDesign.getCode())
                            .setBusinessSubName(pageDesign.getName())
                            .setBusinessCode(pageDesign.getBusinessCode())
                            .setModelId(pageDesign.getSimpleModelCode())
                            .setServiceCode(pageDesign.getServiceCode());
                    // 作业类型
                    String category = pageDesign.getCategory();
                    // The category is copied onto the node before the switch decides its children.
                    businessDirModel.setCategory(category);
                    Map<String, MultiLanguageDTO> multiLangByMulti = translateUtil.getMultiLangByMulti(pageDesign.getLang(), "name", "businessSubName", pageDesign.getName());
                    businessDirModel.setLang(multiLangByMulti);

                    // 根据不同的类型分出来不同的节点类型
                    // 根据不同的业务模型，资料录入设计、资料录入浏览、资料录入编辑、资料录入规则
                    List<BusinessDirTreeInfo> businessPageDesigns = new ArrayList<>();
                    // A switch on a null category throws NullPointerException; the catch below
                    // logs it and the whole job folder is left out.
                    switch (category) {
                        // Single-document categories get one child node built from the translated
                        // names.
                        case "SIGN-DOCUMENT", "TREEDATA-SINGLE-DOCUMENT":
                            // 作业模型：签核作业
                            BusinessDirTreeInfo businessPageDesign = BusinessResourceTreeUtil.getDuoLanBusinessPageDesign(pageDesign.getCode(), pageDesign.getBusinessCode(), pageDesign.getServiceCode(),businessSubNameLang);
                            businessPageDesigns.add(businessPageDesign);
                            break;
                        // Double-document categories get a browse node followed by an edit node.
                        case "DOUBLE-DOCUMENT-FORM", "TREEDATA-DOUBLE-DOCUMENT-FORM", "DOUBLE-DOCUMENT", "DOUBLE-DOCUMENT-MULTI", "TREEDATA-DOUBLE-DOCUMENT", "TREEDATA-DOUBLE-DOCUMENT-MULTI":
                            BusinessDirTreeInfo brownBusinessPageDesign = BusinessResourceTreeUtil.getBrownBusinessPageDesign(pageDesign.getCode(), pageDesign.getBusinessCode(), pageDesign.getServiceCode(),businessSubNameLang);
                            BusinessDirTreeInfo editBusinessPageDesign = BusinessResourceTreeUtil.getEditBusinessPageDesign(pageDesign.getCode(), pageDesign.getBusinessCode(), pageDesign.getServiceCode(),businessSubNameLang);
                            businessPageDesigns.add(brownBusinessPageDesign);
                            businessPageDesigns.add(editBusinessPageDesign);
                            break;
                        // Any other category leaves the page-design node with an empty child list.
                        default:

                            break;
                    }
                    businessDirModel.setBusinessDirTree(businessPageDesigns);
                    businessDirParentlList.add(businessDirModel);
                }
                // 3、父子组装
                businessDirParent.setBusinessDirTree(businessDirParentlList);
                // Page designs are added in the order returned, without sorting.
                businessDirList.add(businessDirParent);
            }
        } catch (Exception e) {
            log.error("资源树视角下查询作业发生错误: {}", e.getMessage(), e);
        }
    }

    /**
     * Monitor folder: rules are selected by application and business code, sorted oldest first,
     * and turned into leaves by buildMonitor.
     */
    private void queryBusinessDirMonitor(String application, List<BusinessDirTreeInfo> businessDirList, List<String> businessCodes) {
        try {
            Criteria criteria = Criteria.where("application").is(application).and("businessCode").in(businessCodes);
            Query query = new Query(criteria);
            List<MonitorRule> monitorRules = mongoMultiVersionsRepositoryDecorator.find(query, MonitorRule.class);
            if (CollUtil.isNotEmpty(monitorRules)) {
                // 按照时间排序
                monitorRules.sort(Comparator.comparing(MongoBaseDto::getCreateDate));
                // 1、父结构树
                BusinessDirTreeInfo businessDirMonitorParent = businessDirOtherServiceImpl.createSourceFolderOfType(BusinessDirEnum.MONITOR.getName(), BusinessDirEnum.MONITOR.getType());
                // 2、子结构
                List<BusinessDirTreeInfo> businessDirMonitorList = businessDirMonitorParent.getBusinessDirTree();
                // buildMonitor appends directly into the folder's own list, which is then set back
                // on the folder.
                buildMonitor(monitorRules, businessDirMonitorList);
                // 再次拼接
                businessDirMonitorParent.setBusinessDirTree(businessDirMonitorList);
                businessDirList.add(businessDirMonitorParent);
            }
        } catch (Exception e) {
            log.error("资源树视角下查询侦测发生错误: {}", e.getMessage(), e);
        }
    }

    /**
     * Shared by the query view and by the monitor listener, so leaves look the same in both
     * places. The path is the MONITOR prefix followed by business code and rule code.
     */
    private void buildMonitor(List<MonitorRule> monitorRules, List<BusinessDirTreeInfo> businessDirMonitorList) {
        monitorRules.forEach(monitorRule -> {
            // 子结构
            BusinessDirTreeInfo businessMonitor = new BusinessDirTreeInfo()
                    .setBusinessSubCode(monitorRule.getCode())
                    .setBusinessSubName(monitorRule.getName())
                    .setBusinessCode(monitorRule.getBusinessCode()).setLang(monitorRule.getLang())
                    .setType(BusinessDirEnum.MONITOR.getSubPath())
                    .setPath(BusinessDirEnum.MONITOR.getPath() + monitorRule.getBusinessCode() + "/" + monitorRule.getCode());
            // This translated map replaces the raw lang set in the builder chain just above.
            Map<String, MultiLanguageDTO> multiLangByMulti = translateUtil.getMultiLangByMulti(monitorRule.getLang(), "name", "businessSubName", monitorRule.getName());
            businessMonitor.setLang(multiLangByMulti);
            businessDirMonitorList.add(businessMonitor);
        });
    }

    /**
     * 根据侦测rule来创建，更新或者删除相应的侦测节点
     * 1、更新、或者删除，有用的信息里面已经带过来了营造：{"businessCode":"BC999A6E","code":"4b893cf7-fde9-2666-c994-a1f3cce0c2b4","operationType":"delete","type":"MONITOR"}
     * 2、新增的只有业务编码
     * @param businessDirEvent 入参
     */
    @Override
    public void businessDealMonitor(BusinessDirEvent businessDirEvent) {
        // Logs the whole incoming event as JSON before any lookup, so ignored events are still
        // traceable.
        log.info("侦测监听事件处理入参:{}", JSON.toJSONString(businessDirEvent));
        // 1、查询数据库，修改数据，存储
        String businessCode = businessDirEvent.getBusinessCode();
        // Only the stored tree of this one business code is touched; an unknown code ends the call
        // without writing anything.
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null) {
            log.info("侦测监听事件query businessDir is null");
            return;
        }

        //  处理
        String operationType = businessDirEvent.getOperationType();
        // The operation type must not be null. Any value other than delete, including create or
        // update, takes the rebuild path.
        if (operationType.equals("delete")) {
            // A delete removes only the monitor leaf whose code matches the event's code.
            deleteEventDeal(businessDirEvent, businessDirModel, BusinessDirEnum.MONITOR.getType());
        } else {
            editOrAddMonitor(businessDirEvent, businessDirModel);
        }
    }

    /**
     * Rebuilds the stored monitor folder from every rule of the business code, so adds and edits
     * are handled by one full replacement rather than by a per-rule update.
     */
    private void editOrAddMonitor(BusinessDirEvent businessDirEvent, BusinessDirModel businessDirModel) {
        String businessCode = businessDirEvent.getBusinessCode();

        Criteria criteria = Criteria.where("businessCode").is(businessCode);
        // Rules are looked up by business code only, without an application filter.
        List<MonitorRule> monitorRules = mongoMultiVersionsRepositoryDecorator.find(Query.query(criteria), MonitorRule.class);
        if (CollUtil.isEmpty(monitorRules)) {
            // With no rules left, nothing is written, so the stored monitor folder keeps its
            // previous leaves.
            return;
        }
        monitorRules.sort(Comparator.comparing(MongoBaseDto::getCreateDate));
        // A null stored tree is replaced by a new list; that list is attached to the model in the
        // branch below, which is always taken for an empty tree.
        List<BusinessDirTreeInfo> businessDirTrees = Optional.ofNullable(businessDirModel.getBusinessDirTree()).orElseGet(ArrayList::new);

        //  1、监听到的文件视角之下没有相关信息
        if (CollUtil.isEmpty(businessDirTrees) || !businessDirTrees.stream().anyMatch(info -> Objects.equals(info.getType(), BusinessDirEnum.MONITOR.getType()))) {
            // 2、组装侦测文件夹
            BusinessDirTreeInfo parentFolder = businessDirOtherServiceImpl.createParentFolder(businessCode, businessDirModel, BusinessDirEnum.MONITOR.getName(), BusinessDirEnum.MONITOR.getType());
            // A newly created monitor folder takes the service code from the stored directory
            // model.
            parentFolder.setServiceCode(businessDirModel.getServiceCode());
            businessDirTrees.add(parentFolder);
            businessDirModel.setBusinessDirTree(businessDirTrees);
        }
        // 3、更新或者删除侦测文件
        for (BusinessDirTreeInfo businessDirTreeInfo : businessDirTrees) {
            // Only the first monitor folder is refreshed; its children are replaced by a freshly
            // built list sorted by createDate.
            if (businessDirTreeInfo.getType().equals(BusinessDirEnum.MONITOR.getType())) {
                List<BusinessDirTreeInfo> businessDirMonitors = new ArrayList<>();
                buildMonitor(monitorRules, businessDirMonitors);
                businessDirTreeInfo.setBusinessDirTree(businessDirMonitors);
                break;
            }
        }
        // Writes the whole directory model back, including folders this method did not touch.
        businessMongoDao.updateById(businessDirModel);
    }

    /**
     * Rebuilds the stored service folder from every template of the business code, creating the
     * folder if it is missing; adds and edits are treated the same way.
     */
    private void editOrAddService(BusinessDirEvent businessDirEvent, BusinessDirModel businessDirModel){
        String businessCode = businessDirEvent.getBusinessCode();
        String serviceCode = businessDirModel.getServiceCode();
        List<AdTemplate> adTemplates = mongoMultiVersionsRepositoryDecorator.find(BusinessResourceTreeUtil.buildQuery("businessCode", businessCode), AdTemplate.class);
        if(CollUtil.isEmpty(adTemplates)){
            // With no templates nothing is saved, so the stored service folder stays as it was.
            return;
        }
        List<BusinessDirTreeInfo> businessDirTrees = Optional.ofNullable(businessDirModel.getBusinessDirTree()).orElseGet(ArrayList::new);
        //  1、监听到的文件视角之下没有相关信息
        if (CollUtil.isEmpty(businessDirTrees) || !businessDirTrees.stream().anyMatch(info -> Objects.equals(info.getType(), BusinessDirEnum.SERVICE.getType()))) {
            // 2、组装服务文件夹
            BusinessDirTreeInfo parentFolder = businessDirOtherServiceImpl.createParentFolder(businessCode, businessDirModel, BusinessDirEnum.SERVICE.getName(), BusinessDirEnum.SERVICE.getType());
            // A newly created service folder takes the service code from the stored directory
            // model.
            parentFolder.setServiceCode(serviceCode);
            businessDirTrees.add(parentFolder);
            businessDirModel.setBusinessDirTree(businessDirTrees);
        }
        // 3、更新或者删除服务文件
        for (BusinessDirTreeInfo businessDirTreeInfo : businessDirTrees) {
            // Only the first service folder is replaced; templates are added in database order,
            // without sorting.
            if (businessDirTreeInfo.getType().equals(BusinessDirEnum.SERVICE.getType())) {
                List<BusinessDirTreeInfo> businessDirServices = new ArrayList<>();
                adTemplates.forEach(ad-> {
                    BusinessDirTreeInfo businessMonitor = new BusinessDirTreeInfo()
                            .setBusinessSubCode(ad.getObjectId())
                            .setBusinessSubName(ad.getName())
                            .setBusinessCode(ad.getBusinessCode()).setLang(ad.getLang())
                            .setType(BusinessDirEnum.SERVICE.getSubPath())
                            .setPath(BusinessDirEnum.SERVICE.getPath() + businessCode + "/" + ad.getObjectId());
                    businessDirServices.add(businessMonitor);
                });
                businessDirTreeInfo.setBusinessDirTree(businessDirServices);
                break;
            }
        }
        // The whole directory model is saved back, not just the service folder.
        businessMongoDao.updateById(businessDirModel);
    }

    /**
     * 服务编排的监听事件
     * 1、梳理出来监听的时候需要的入参，需要businessCode，还有其他的信息
     * 2、根据入参内容，修改mongo中相应的内容
     *
     * @param businessDirEvent 监听到的入参
     */
    @Override
    public void businessDealService(BusinessDirEvent businessDirEvent){
        // Logs the incoming event before the lookup.
        log.info("服务编排监听事件处理入参:{}", JSON.toJSONString(businessDirEvent));
        // 1、查询数据库，修改数据，存储
        String businessCode = businessDirEvent.getBusinessCode();
        // An unknown business code ends the call without writing anything.
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null) {
            log.info("服务编排监未找到对应的业务模型，业务编码: {}", businessCode);
            return;
        }
        //  处理
        String operationType = businessDirEvent.getOperationType();
        // The operation type must not be null. Anything other than delete rebuilds the service
        // folder.
        if (operationType.equals("delete")) {
            deleteEventDeal(businessDirEvent, businessDirModel, BusinessDirEnum.SERVICE.getType());
        } else {
            editOrAddService(businessDirEvent, businessDirModel);
        }
    }

    /**
     * 模型监听处理
     */
    @Override
    public void businessDealModel(BusinessDirEvent businessDirEvent){
        // Logs the incoming event before the lookup.
        log.info("模型监听事件处理入参: {}", JSON.toJSONString(businessDirEvent));
        // 1、查询数据库，修改数据，存储
        String businessCode = businessDirEvent.getBusinessCode();
        // An unknown business code ends the call without writing anything.
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null) {
            log.info("模型未找到对应的业务模型，业务编码: {}", businessCode);
            return;
        }
        //  处理
        String operationType = businessDirEvent.getOperationType();
        // The operation type must not be null. Anything other than delete rebuilds the model
        // folder.
        if (operationType.equals("delete")) {
            // For the model folder, the event code is matched against model codes, because model
            // leaves store the model code as their sub code.
            deleteEventDeal(businessDirEvent, businessDirModel, BusinessDirEnum.MODEL_DESIGN.getType());
        } else {
            editOrAddModel(businessDirEvent, businessDirModel);
        }
    }

    /**
     * Rebuilds the stored model folder from every model tied to the business code, regardless of
     * abandon flag or application, sorted oldest first.
     */
    private void editOrAddModel(BusinessDirEvent businessDirEvent, BusinessDirModel businessDirModel) {
        // 1、更新or新增，查询相关业务下的模型
        String businessCode = businessDirEvent.getBusinessCode();
        Criteria criteria = Criteria.where("relateBusinessCode").is(businessCode);
        Query query = new Query(criteria);
        List<PageDesignModel> pageDesignModels = mongoMultiVersionsRepositoryDecorator.find(query, PageDesignModel.class);
        if (CollUtil.isEmpty(pageDesignModels)) {
            // With no models nothing is saved, so the stored model folder keeps its previous
            // leaves.
            return;
        }
        // 按照时间排序
        pageDesignModels.sort(Comparator.comparing(MongoBaseDto::getCreateDate));
        List<BusinessDirTreeInfo> businessDirTrees = Optional.ofNullable(businessDirModel.getBusinessDirTree()).orElseGet(ArrayList::new);
        // 2、监听到的文件视角之下没有相关信息
        if (CollUtil.isEmpty(businessDirTrees) || !businessDirTrees.stream().anyMatch(info -> Objects.equals(info.getType(), BusinessDirEnum.MODEL_DESIGN.getType()))) {
            // 3、创建相应的
            BusinessDirTreeInfo parentFolder = businessDirOtherServiceImpl.createParentFolder(businessCode, businessDirModel, BusinessDirEnum.MODEL_DESIGN.getName(), BusinessDirEnum.MODEL_DESIGN.getType());
            // A newly created model folder takes the service code from the stored directory model.
            parentFolder.setServiceCode(businessDirModel.getServiceCode());
            businessDirTrees.add(parentFolder);
            businessDirModel.setBusinessDirTree(businessDirTrees);
        }
        // 4、更新或者删除模型文件
        for (BusinessDirTreeInfo businessDirTreeInfo : businessDirTrees) {
            // Only the first model folder is replaced. Its leaf paths are the MODEL prefix
            // followed by business code and model code, without the service code segment used in
            // the query view.
            if (businessDirTreeInfo.getType().equals(BusinessDirEnum.MODEL_DESIGN.getType())) {
                List<BusinessDirTreeInfo> businessDirServices = new ArrayList<>();
                pageDesignModels.forEach(model-> {
                    BusinessDirTreeInfo businessMonitor = new BusinessDirTreeInfo()
                            .setBusinessSubCode(model.getCode())
                            .setBusinessSubName(model.getName())
                            .setLang(BusinessResourceTreeUtil.handleModelMultiLang(model.getLang()))
                            .setBusinessCode(model.getRelateBusinessCode()).setServiceCode(model.getServiceCode())
                            .setType(BusinessDirEnum.MODEL.getType())
                            .setPath(BusinessDirEnum.MODEL.getPath() + businessCode + "/" + model.getCode());
                    businessDirServices.add(businessMonitor);
                });
                businessDirTreeInfo.setBusinessDirTree(businessDirServices);
                break;
            }
        }
        // Writes the whole directory model back.
        businessMongoDao.updateById(businessDirModel);
    }

    /**
     * Shared by the monitor, service and model listeners; type selects which top-level folders to
     * scan. Every folder of that type is processed, not just the first.
     */
    private void deleteEventDeal(BusinessDirEvent businessDirEvent, BusinessDirModel businessDirModel, String type) {
        // The stored tree is used directly without a null check, so the directory model must
        // already hold a tree.
        List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();
        Iterator<BusinessDirTreeInfo> iterator = businessDirTree.iterator();
        while (iterator.hasNext()) {
            BusinessDirTreeInfo businessDirTreeTemp = iterator.next();
            if (businessDirTreeTemp.getType().equals(type)) {
                // 找到了对应类型的目录
                List<BusinessDirTreeInfo> trees = businessDirTreeTemp.getBusinessDirTree();
                if (CollUtil.isNotEmpty(trees)) {
                    // Removes leaves whose non-blank sub code equals the event code; leaves with a
                    // blank sub code never match.
                    trees.removeIf(tree -> StringUtils.isNotBlank(tree.getBusinessSubCode()) && tree.getBusinessSubCode().equals(businessDirEvent.getCode()));
                    // 如果子目录里面没有了内容，则需要将目录一并删除
                    if (trees.isEmpty()) {
                        // iterator.remove is used so the folder can be dropped while the list is
                        // being walked.
                        iterator.remove();
                    }
                }
            }
        }
        // The model is saved even when nothing matched, so a delete for an unknown code still
        // rewrites the document unchanged.
        businessMongoDao.updateById(businessDirModel);
    }

    /**
     * 刷新资源树
     */
    @Override
    public BusinessDirModel queryListOfSourceRefresh(QuerySourceTreeDto dto) {
        // The type is required and selects which single kind of folder to rebuild.
        if (dto.getType() == null) {
            throw new BusinessException("param of type must not be null");
        }
        String application = dto.getApplication();
        // 2、设置资源树结构
        BusinessDirModel result = new BusinessDirModel();
        result.setApplication(application);
        // Reads the application's directories the same way as the full query; with none, the
        // result carries only the application and a null tree.
        List<BusinessDirModel> dirs = mongoMultiVersionsRepositoryDecorator.find(BusinessResourceTreeUtil.buildQuery("application", application), BusinessDirModel.class);
        if (CollUtil.isEmpty(dirs)) {
            return result;
        }
        List<String> businessCodes = dirs.stream().map(BusinessDirModel::getBusinessCode).collect(Collectors.toList());
        List<BusinessDirTreeInfo> businessDirList = new ArrayList<>();
        // 定义查询方法的映射
        Map<String, Consumer<String>> queryMethods = new HashMap<>();
        queryMethods.put(BusinessDirEnum.SERVICE.getType(), type -> queryBusinessDirService(application, businessDirList, businessCodes));
        queryMethods.put(BusinessDirEnum.JOB.getType(), type -> queryBusinessDirPageDesign(application, businessDirList, businessCodes));
        queryMethods.put(BusinessDirEnum.MONITOR.getType(), type -> queryBusinessDirMonitor(application, businessDirList, businessCodes));
        queryMethods.put(BusinessDirEnum.MODEL_DESIGN.getType(), type -> queryBusinessDirModel(application, businessDirList, businessCodes));
        queryMethods.put(BusinessDirEnum.EVENT.getType(), type -> queryBusinessDirEvent(application, businessDirList, businessCodes));
        queryMethods.put(BusinessDirEnum.DATA_VIEW.getType(), type -> queryBusinessDirDataView(application, businessDirList, businessCodes));
        queryMethods.put(BusinessDirEnum.BUSINESS_PROCESS.getType(), type -> queryBusinessDirProcess(application, businessDirList, businessCodes));
        // 按类型执行对应的查询
        Consumer<String> queryMethod = queryMethods.get(dto.getType());
        // An unknown type matches no entry and produces an empty tree rather than an error.
        if (queryMethod != null) {
            queryMethod.accept(dto.getType());
        }
        // No empty-folder pruning is done here, unlike queryListOfSource, so a folder with empty
        // subfolders is returned as built.
        result.setBusinessDirTree(businessDirList);
        return result;
    }

    /**
     * 查询应用下所有的模型信息
     *
     * @param dto 服务编码，应用编码等
     * @return 模型信息
     */
    @Override
    public List<PageDesignModel> queryModelListInfo(QuerySourceTreeDto dto) {
        // Logs the request before querying.
        log.info("queryModelListInfo param is:{}", JSON.toJSONString(dto));
        // Matches the application's models whose abandon field is not 1; in MongoDB this also
        // matches documents without the field.
        Criteria criteria = Criteria.where("application").is(dto.getApplication()).and("abandon").ne(1);
        // The service-code condition is added only when one is given; otherwise models of every
        // service code in the application are returned.
        if (dto.getServiceCode() != null)
            criteria.and("serviceCode").is(dto.getServiceCode());
        Query query = new Query();
        query.addCriteria(criteria);
        // The projection limits each returned model to these six fields; all other fields come
        // back unset.
        query.fields().include("code").include("name").include("serviceCode").include("application").include("id").include("lang");
        return mongoMultiVersionsRepositoryDecorator.find(query, PageDesignModel.class);
    }


}
