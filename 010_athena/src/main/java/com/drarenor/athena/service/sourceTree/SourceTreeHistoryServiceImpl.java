/*
 * Rebuilds the resource trees stored on business objects from four kinds of Mongo documents: page
 * design models, page designs, service templates and monitor rules, plus a pass that deletes
 * service arrangement nodes. Each public entry method queries business objects by the optional
 * application and business code in the DTO and groups them by application. For each application it
 * loads that application's source documents and groups them by business code. It then replaces the
 * children of one typed folder node in the matching business object's tree and saves the object.
 * Monitor rules and service templates with no business code are first given the code of the
 * application's default business object and saved, then mounted together with the coded ones.
 * Failures are caught and logged per application and per business code, so one bad group does not
 * stop the rest.
 */
package com.drarenor.athena.service.sourceTree;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.BusinessDirTreeInfo;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.sourceTree.DealSourceHistoryDto;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.sourceTree.service.SourceTreeHistoryService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.pageDesignModel.BusinessResourceTreeUtil;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Holds no state of its own apart from the injected beans below. Every entry point reads business
 * objects through queryBusinessDirs and writes them back through the repository decorator. Each
 * run replaces the contents of the folders it mounts rather than appending to them.
 */
@Slf4j
@Service
public class SourceTreeHistoryServiceImpl implements SourceTreeHistoryService {
    /**
     * Used for every query and every save in this class. The find calls here stream or test the
     * returned list directly; only queryBusinessDirs falls back when the result is null.
     */
    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    /**
     * Supplies the application's default business object, either by looking it up or by building
     * it, and creates the typed folder nodes that the callers here add to a tree.
     */
    @Resource
    private BusinessDirOtherServiceImpl businessDirOtherServiceImpl;
    /**
     * Used only in the page design path, to translate the four sub-page names in one batch per
     * business code.
     */
    @Resource
    private TranslateService translateService;

    /**
     * When nothing matches, the empty list becomes an empty map, so dealMonitor loops over
     * nothing. The method does not return early as the service entry point does, but the outcome
     * is the same.
     */
    @Override
    public void dealMonitorHistoryData(DealSourceHistoryDto dto) {
        log.info("处理侦测历史数据入参:{}", JSON.toJSONString(dto));

        // 根据条件查询业务对象（可根据应用编码或业务对象编码筛选）
        List<BusinessDirModel> businessDirModels = queryBusinessDirs(dto);
        if (CollUtil.isEmpty(businessDirModels)) {
            log.info("处理侦测历史数据未查询到业务对象信息");
        }
        // 按应用编码分组业务对象（同一应用下的数据统一处理）
        Map<String, List<BusinessDirModel>> map = businessDirModels.stream()
                .collect(Collectors.groupingBy(BusinessDirModel::getApplication));
        dealMonitor(map);
    }

    /**
     * 处理侦测历史数据的核心方法
     * 遍历应用及其侦测规则，区分有/无业务编码的情况分别处理
     *
     * @param map key：应用编码；value：该应用下的业务对象列表
     */
    private void dealMonitor(Map<String, List<BusinessDirModel>> map) {
        Set<String> keys = map.keySet();
        // Map keys come from the queried business objects, so an application that has rules but no
        // business object matching the DTO is never visited.
        for (String key : keys) {
            // A failure here ends the work for this application only. Saves already made for it,
            // such as default-object rules written in the no-code pass, stay written.
            try {
                log.info("开始处理侦测历史数据，当前应用:{}", key);

                // 根据应用编码查询该应用下的所有侦测规则
                Criteria criteria = Criteria.where("application").is(key);
                Query query = new Query(criteria);
                // Rules are matched on the application field alone. A rule whose code points at a
                // business object outside the DTO filter is still loaded, and is then skipped in
                // the coded pass because no model with that code is in the list.
                List<MonitorRule> monitorRules = mongoMultiVersionsRepositoryDecorator.find(query, MonitorRule.class);
                if (monitorRules.isEmpty()) {
                    continue; // 该应用下无侦测规则，跳过处理
                }

                // 按创建时间升序排序侦测规则
                monitorRules.sort(Comparator.comparing(MongoBaseDto::getCreateDate));

                // 获取当前应用下的业务对象列表
                List<BusinessDirModel> businessDirModels = map.get(key);

                // 拆分有业务编码和无业务编码的侦测规则
                List<MonitorRule> haveBusinessCodeLists = monitorRules.stream().filter(a -> a.getBusinessCode() != null).collect(Collectors.toList());
                // Both filtered lists keep the creation-date order from the sort above, and
                // groupingBy later keeps that order inside each business code, so mounted
                // resources appear oldest first. A rule with a null create date makes the
                // comparator throw, and the catch below then skips this whole application.
                List<MonitorRule> noBusinessCodeLists = monitorRules.stream().filter(a -> a.getBusinessCode() == null).collect(Collectors.toList());

                // 处理无业务编码的侦测规则（需自动创建业务对象或挂载到默认对象）
                if (CollUtil.isNotEmpty(noBusinessCodeLists)) {
                    // The no-code branch runs first and writes the default business object's code
                    // into each of those rules. The coded list is then rebuilt, so those rules are
                    // mounted again together with the other rules of that code.
                    dealNoBusinessCodeForMonitor(noBusinessCodeLists, key);
                    haveBusinessCodeLists = monitorRules.stream().filter(a -> a.getBusinessCode() != null).collect(Collectors.toList());
                }

                // 处理有业务编码的侦测规则（挂载到指定业务对象的树结构中）
                if (CollUtil.isNotEmpty(haveBusinessCodeLists)) {
                    // businessDirModels is this application's group from the map and is never
                    // empty, because groupingBy only creates keys that have at least one element.
                    dealHaveBusinessCodeForMonitor(haveBusinessCodeLists, businessDirModels);
                }
            } catch (Exception e) {
                // 捕获单个应用的处理异常，避免影响其他应用的处理
                log.error("处理侦测历史数据发送异常,异常内容:{},当前应用为:{}", e.getMessage(), key, e);
            }
        }
    }

    /**
     * 处理无业务编码的侦测规则（资源树结构）
     * 若无关联业务对象，自动为应用创建默认业务对象，并将规则挂载到指定目录下
     *
     * @param noBusinessCodeLists 无业务编码的侦测规则列表
     * @param application 应用编码
     */
    private void dealNoBusinessCodeForMonitor(List<MonitorRule> noBusinessCodeLists, String application) {
        // 查询应用默认业务对象，若不存在则新建
        BusinessDirModel dir = businessDirOtherServiceImpl.queryBusinessDirModel(application);
        // The code below streams and adds to dir.getBusinessDirTree() without a null check. It
        // therefore requires that both the looked-up and the built default object carry a non-null
        // tree.
        if (dir == null) {
            dir = businessDirOtherServiceImpl.buildBusinessDirModel(application);
        }

        // 获取或创建“侦测”类型的业务目录节点
        if (dir.getBusinessDirTree().stream().noneMatch(info -> Objects.equals(info.getType(), BusinessDirEnum.MONITOR.getType()))) {
            // When the folder returned by createParentFolder carries the MONITOR type, adding it
            // before the lookup lets getBusinessDirTreeInfoByType return a node that belongs to
            // dir's own tree. The child list set below is then saved with dir.
            dir.getBusinessDirTree().add(businessDirOtherServiceImpl.createParentFolder(dir.getBusinessCode(), dir, BusinessDirEnum.MONITOR.getName(), BusinessDirEnum.MONITOR.getType()));
        }
        BusinessDirTreeInfo businessDirTreeInfo = getBusinessDirTreeInfoByType(dir, BusinessDirEnum.MONITOR.getType(), dir.getBusinessCode(), BusinessDirEnum.MONITOR.getName());

        assert businessDirTreeInfo != null;
        List<BusinessDirTreeInfo> businessParentLists = new ArrayList<>();

        // 遍历侦测规则，将其转换为资源信息挂载到目录下，并更新规则的业务编码
        for (MonitorRule monitorRule : noBusinessCodeLists) {
            // Example: default object code D1 and rule code M7 give a resource of the MONITOR
            // sub-path type whose path is the MONITOR path prefix followed by D1/M7. The rule's
            // language data is copied as it is.
            BusinessDirTreeInfo info = new BusinessDirTreeInfo()
                    .setBusinessCode(dir.getBusinessCode())
                    .setLang(monitorRule.getLang())
                    .setBusinessSubCode(monitorRule.getCode())
                    .setBusinessSubName(monitorRule.getName())
                    .setType(BusinessDirEnum.MONITOR.getSubPath())
                    .setPath(BusinessDirEnum.MONITOR.getPath() + dir.getBusinessCode() + "/" + monitorRule.getCode());
            businessParentLists.add(info);

            // 更新侦测规则的业务编码，并保存
            monitorRule.setBusinessCode(dir.getBusinessCode());
            // Each rule is saved as soon as its code is set. There is no catch in this method, so
            // if a later save throws, rules already saved keep the new code while dir itself is
            // not saved, and the exception reaches dealMonitor.
            mongoMultiVersionsRepositoryDecorator.saveEntity(monitorRule);

        }

        // 将侦测资源列表设置到目录节点，并保存业务对象
        businessDirTreeInfo.setBusinessDirTree(businessParentLists);
        // The folder's children are replaced, not merged. Monitor resources it held before are
        // dropped, and only this run's code-less rules remain until a coded pass for the same
        // business code rewrites the folder.
        mongoMultiVersionsRepositoryDecorator.saveEntity(dir);
    }

    /**
     * 处理有业务编码的侦测规则
     * 将规则按业务编码分组，挂载到指定业务对象的树结构中
     *
     * @param haveBusinessCodeLists 有业务编码的侦测规则列表
     * @param businessDirModels 业务对象列表
     */
    private void dealHaveBusinessCodeForMonitor(List<MonitorRule> haveBusinessCodeLists,
                                                List<BusinessDirModel> businessDirModels) {
        // 按业务编码分组侦测规则
        Map<String, List<MonitorRule>> haveBusinessCodeMap = haveBusinessCodeLists.stream()
                .collect(Collectors.groupingBy(MonitorRule::getBusinessCode));

        // 构建业务编码到业务对象的映射，提高查询效率
        Map<String, BusinessDirModel> businessCodeToModelMap = businessDirModels.stream()
                .collect(Collectors.toMap(BusinessDirModel::getBusinessCode, Function.identity()));

        // 遍历每个业务编码，处理其下的侦测规则
        Set<String> businessCodeLists = haveBusinessCodeMap.keySet();
        // toMap above has no merge function. Two business objects with the same code in one
        // application therefore throw IllegalStateException before this loop; the exception
        // escapes this method and dealMonitor skips the application. A code with no business
        // object in the list is skipped below.
        for (String bizCode : businessCodeLists) {
            try {
                // 获取对应业务对象
                BusinessDirModel businessDirModel = businessCodeToModelMap.get(bizCode);
                if (null == businessDirModel) {
                    continue; // 无对应业务对象，跳过
                }

                // 校验业务编码一致性（防范map转换异常）
                if (!bizCode.equals(businessDirModel.getBusinessCode())) {
                    continue;
                }

                // 获取业务对象的资源树，若不存在则创建“侦测”目录节点
                List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();
                // Creates the MONITOR folder when the tree is null, empty or has none. A null tree
                // is replaced by a new list, so the folder can be attached and saved with the
                // model.
                if (CollUtil.isEmpty(businessDirTree) || businessDirTree.stream().noneMatch(info -> Objects.equals(info.getType(), BusinessDirEnum.MONITOR.getType()))) {
                    BusinessDirTreeInfo parentFolder = businessDirOtherServiceImpl.createParentFolder(bizCode, businessDirModel, BusinessDirEnum.MONITOR.getName(), BusinessDirEnum.MONITOR.getType());
                    List<BusinessDirTreeInfo> tree = businessDirTree != null ? businessDirTree : new ArrayList<>();
                    tree.add(parentFolder);
                    businessDirModel.setBusinessDirTree(tree);
                }

                // 获取“侦测”目录节点，用于挂载规则资源
                BusinessDirTreeInfo businessDirTreeInfo = getBusinessDirTreeInfoByType(businessDirModel, BusinessDirEnum.MONITOR.getType(), bizCode, BusinessDirEnum.MONITOR.getName());

                assert businessDirTreeInfo != null;
                List<BusinessDirTreeInfo> businessParentLists = new ArrayList<>();

                // 遍历该业务编码下的侦测规则，转换为资源并挂载
                List<MonitorRule> monitorRules = haveBusinessCodeMap.get(bizCode);
                // monitorRules is non-null and non-empty, because bizCode comes from the grouping
                // map's own key set.
                for (MonitorRule monitorRule : monitorRules) {
                    // Example: rules M1 and M2 under code B1 become two resources whose paths end
                    // in B1/M1 and B1/M2, listed in creation-date order.
                    BusinessDirTreeInfo info = new BusinessDirTreeInfo()
                            .setBusinessCode(monitorRule.getBusinessCode())
                            .setLang(monitorRule.getLang())
                            .setBusinessSubCode(monitorRule.getCode())
                            .setBusinessSubName(monitorRule.getName())
                            .setType(BusinessDirEnum.MONITOR.getSubPath())
                            .setPath(BusinessDirEnum.MONITOR.getPath() + monitorRule.getBusinessCode() + "/" + monitorRule.getCode());
                    businessParentLists.add(info);
                }

                // 更新目录节点的资源列表并保存
                businessDirTreeInfo.setBusinessDirTree(businessParentLists);
                // The whole MONITOR folder is overwritten with this list. After this save it holds
                // exactly the rules that now carry bizCode, including those given the default code
                // just before.
                mongoMultiVersionsRepositoryDecorator.saveEntity(businessDirModel);
            } catch (Exception e) {
                // Errors are contained per business code, so the other codes of the same
                // application are still processed.
                log.error("处理dealHaveBusinessCodeForMonitor方法的 [{}]时发生错误: {}", bizCode, e.getMessage(), e);
            }
        }
    }

    /**
     * 处理模型历史数据的入口方法
     * 查询并分组业务对象，调用核心处理逻辑
     *
     * @param dto 筛选条件（含应用编码/业务对象编码）
     */
    @Override
    public void dealModelHistoryData(DealSourceHistoryDto dto) {
        log.info("处理模型历史数据入参:{}", JSON.toJSONString(dto));

        // 根据条件查询业务对象
        List<BusinessDirModel> businessDirModels = queryBusinessDirs(dto);

        // This entry point skips all work when nothing matches, so dealModel only sees
        // applications that have at least one business object.
        if (CollUtil.isNotEmpty(businessDirModels)) {
            // 按应用编码分组业务对象
            Map<String, List<BusinessDirModel>> map = businessDirModels.stream()
                    .collect(Collectors.groupingBy(BusinessDirModel::getApplication));
            dealModel(map);
        }
    }

    /**
     * 处理模型历史数据的核心方法
     * 遍历有效模型，挂载到对应业务对象的资源树中
     *
     * @param map key：应用编码；value：该应用下的业务对象列表
     */
    private void dealModel(Map<String, List<BusinessDirModel>> map) {
        Set<String> keys = map.keySet();
        for (String key : keys) {
            try {
                log.info("开始处理模型历史数据，当前应用:{}", key);

                // 查询该应用下未废弃的有效模型
                Criteria criteria = Criteria.where("application").is(key).and("abandon").ne(1);
                // In Mongo, ne(1) on abandon also matches documents where the field is missing.
                // Models never marked as abandoned are therefore included, and only those with
                // abandon equal to 1 are left out.
                Query query = new Query(criteria);
                List<PageDesignModel> pageDesignModels = mongoMultiVersionsRepositoryDecorator.find(query, PageDesignModel.class);

                if (CollUtil.isEmpty(pageDesignModels)) {
                    continue;
                }

                List<BusinessDirModel> businessDirModels = map.get(key);
                // 筛选有业务编码的模型，无业务编码的模型不处理
                List<PageDesignModel> haveBusinessCodeLists = pageDesignModels.stream().filter(a -> a.getRelateBusinessCode() != null).collect(Collectors.toList());
                // Models without a related business code are neither mounted nor changed. Monitor
                // rules and service templates differ here, because they receive the default
                // object's code.
                if (CollUtil.isNotEmpty(haveBusinessCodeLists)) {
                    dealHaveBusinessCodeForModel(haveBusinessCodeLists, businessDirModels);
                }
            } catch (Exception e) {
                log.error("处理模型历史数据发送异常,异常内容:{},当前应用为:{}", e.getMessage(), key, e);
            }
        }
    }

    /**
     * 处理有业务编码的模型
     * 将模型挂载到指定业务对象的“模型设计”目录下
     *
     * @param haveBusinessCodeLists 有业务编码的模型列表
     * @param businessDirModels 业务对象列表
     */
    private void dealHaveBusinessCodeForModel(List<PageDesignModel> haveBusinessCodeLists,
                                              List<BusinessDirModel> businessDirModels) {
        // 按业务编码分组模型
        Map<String, List<PageDesignModel>> haveBusinessCodeMap = haveBusinessCodeLists.stream()
                .collect(Collectors.groupingBy(PageDesignModel::getRelateBusinessCode));

        // 构建业务编码到业务对象的映射
        Map<String, BusinessDirModel> businessDirModelMap = businessDirModels.stream()
                .collect(Collectors.toMap(BusinessDirModel::getBusinessCode, Function.identity()));

        // 遍历每个业务编码，处理其下的模型
        for (Map.Entry<String, List<PageDesignModel>> entry : haveBusinessCodeMap.entrySet()) {
            try {
                // The grouping key is the model's related business code, and it is matched against
                // each business object's own business code.
                String relateBusinessCode = entry.getKey();
                List<PageDesignModel> pageDesignModels = entry.getValue();

                BusinessDirModel businessDirModel = businessDirModelMap.get(relateBusinessCode);
                if (businessDirModel == null) {
                    continue; // 无对应业务对象，跳过
                }

                // 移除顶层的模型节点，若不存在“模型设计”目录节点则创建
                List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();
                if (CollUtil.isNotEmpty(businessDirTree)) {
                    // Removes every top-level MODEL node in place, whether or not its model is
                    // part of this run. The models found in this run are then listed only under
                    // the MODEL_DESIGN folder.
                    businessDirTree.removeIf(info -> BusinessDirEnum.MODEL.getType().equals(info.getType()));
                }
                if (CollUtil.isEmpty(businessDirTree) || businessDirTree.stream().noneMatch(info -> Objects.equals(info.getType(), BusinessDirEnum.MODEL_DESIGN.getType()))) {
                    BusinessDirTreeInfo parentFolder = businessDirOtherServiceImpl.createParentFolder(relateBusinessCode, businessDirModel, BusinessDirEnum.MODEL_DESIGN.getName(), BusinessDirEnum.MODEL_DESIGN.getType());
                    List<BusinessDirTreeInfo> tree = businessDirTree != null ? businessDirTree : new ArrayList<>();
                    tree.add(parentFolder);
                    businessDirModel.setBusinessDirTree(tree);
                }
                // 获取“模型设计”目录节点
                BusinessDirTreeInfo businessDirTreeInfo = getBusinessDirTreeInfoByType(businessDirModel, BusinessDirEnum.MODEL_DESIGN.getType(), relateBusinessCode, BusinessDirEnum.MODEL_DESIGN.getName());

                if (businessDirTreeInfo == null) {
                    continue;
                }

                // 遍历模型，转换为资源并挂载
                List<BusinessDirTreeInfo> businessParentLists = pageDesignModels.stream()
                        .map(pageDesignModel -> {
                            // The node type is MODEL's own type, not a sub-path as for monitors
                            // and services. Lang goes through
                            // BusinessResourceTreeUtil.handleModelMultiLang instead of being
                            // copied, and the node also records the service code and model type.
                            // Example: related code B1 and model code P3 give the MODEL path
                            // prefix followed by B1/P3.
                            return new BusinessDirTreeInfo()
                                    .setType(BusinessDirEnum.MODEL.getType())
                                    .setBusinessSubCode(pageDesignModel.getCode())
                                    .setBusinessSubName(pageDesignModel.getName())
                                    .setLang(BusinessResourceTreeUtil.handleModelMultiLang(pageDesignModel.getLang()))
                                    .setBusinessCode(pageDesignModel.getRelateBusinessCode())
                                    .setServiceCode(pageDesignModel.getServiceCode())
                                    .setPath(BusinessDirEnum.MODEL.getPath() + pageDesignModel.getRelateBusinessCode() + "/" + pageDesignModel.getCode())
                                    .setModelType(pageDesignModel.getModelType());
                        })
                        .collect(Collectors.toList());

                // 更新“模型设计”目录节点的资源列表
                businessDirTreeInfo.setBusinessDirTree(businessParentLists);
                // One save per business code writes both the removal of top-level MODEL nodes and
                // the new MODEL_DESIGN folder contents.
                mongoMultiVersionsRepositoryDecorator.saveEntity(businessDirModel);
            } catch (Exception e) {
                log.error("处理dealHaveBusinessCodeForModel方法的 [{}]时发生错误: {}", entry.getKey(), e.getMessage(), e);
            }
        }
    }

    /**
     * 处理作业设计历史数据的入口方法
     * 查询并分组业务对象，调用核心处理逻辑
     *
     * @param dto 筛选条件（含应用编码/业务对象编码）
     */
    @Override
    public void dealPageDesignHistoryData(DealSourceHistoryDto dto) {
        log.info("处理作业历史数据入参:{}", JSON.toJSONString(dto));

        // 根据条件查询业务对象
        List<BusinessDirModel> businessDirModels = queryBusinessDirs(dto);

        // As with models, the method does nothing when no business object matches.
        if (CollUtil.isNotEmpty(businessDirModels)) {
            // 按应用编码分组业务对象
            Map<String, List<BusinessDirModel>> map = businessDirModels.stream()
                    .collect(Collectors.groupingBy(BusinessDirModel::getApplication));
            dealPageDesign(map);
        }
    }

    /**
     * 处理作业历史数据的核心方法
     * 先移除各业务对象下的作业节点，再将作业重新挂载到对应业务对象
     *
     * @param map key：应用编码；value：该应用下的业务对象列表
     */
    private void dealPageDesign(Map<String, List<BusinessDirModel>> map) {
        Set<String> applications = map.keySet();

        // 遍历每个应用
        for (String key : applications) {
            try {
                log.info("开始处理作业数据，当前应用:{}", key);

                // 查询该应用下的所有作业
                List<PageDesign> pageDesigns = mongoMultiVersionsRepositoryDecorator.find(
                        BusinessResourceTreeUtil.buildQuery("application", key),
                        PageDesign.class
                );

                // 获取当前应用的所有业务对象
                List<BusinessDirModel> businessDirModels = map.get(key);
                // Every business object of the application loses its top-level PAGE_DESIGN nodes
                // and is saved. This happens before, and regardless of, any page design being
                // found, so objects with no page designs are cleaned too.
                if (CollUtil.isNotEmpty(businessDirModels)) {
                    // 批量更新当前应用的所有业务对象，移除作业节点
                    for (BusinessDirModel mode : businessDirModels) {
                        List<BusinessDirTreeInfo> businessDirTree = mode.getBusinessDirTree();
                        if (CollUtil.isNotEmpty(businessDirTree)) {
                            businessDirTree.removeIf(info -> BusinessDirEnum.PAGE_DESIGN.getType().equals(info.getType()));
                        }
                    }

                    // 保存当前应用下的所有业务对象
                    for (BusinessDirModel mode : businessDirModels) {
                        // The mounting pass below works on these same in-memory objects. Objects
                        // that get page designs are therefore saved a second time, with the JOB
                        // folder filled.
                        mongoMultiVersionsRepositoryDecorator.saveEntity(mode);
                    }
                }

                // 处理当前应用下的作业数据
                List<PageDesign> haveBusinessCodeLists = pageDesigns.stream()
                        .filter(a -> a.getBusinessCode() != null)
                        .collect(Collectors.toList());

                // 将作业数据挂载到对应的业务对象中
                if (CollUtil.isNotEmpty(haveBusinessCodeLists)) {
                    // Page designs without a business code are left alone. Only the cleanup above
                    // touches business objects that have no coded designs.
                    dealHaveBusinessCodeForPageDesign(haveBusinessCodeLists, businessDirModels);
                }
            } catch (Exception e) {
                log.error("处理作业历史数据发送异常,异常内容:{},当前应用为:{}", e.getMessage(), key, e);
            }
        }
    }

    /**
     * 处理有业务编码的作业数据
     * 将作业挂载到指定业务对象的“作业设计”目录下，并生成多语言业务子目录
     *
     * @param haveBusinessCodeLists 有业务编码的作业列表
     * @param businessDirModels 业务对象列表
     */
    private void dealHaveBusinessCodeForPageDesign(List<PageDesign> haveBusinessCodeLists,
                                                   List<BusinessDirModel> businessDirModels) {
        // 按业务编码分组作业
        Map<String, List<PageDesign>> haveBusinessCodeMap = haveBusinessCodeLists.stream()
                .collect(Collectors.groupingBy(PageDesign::getBusinessCode));

        // 构建业务编码到业务对象的映射
        Map<String, BusinessDirModel> businessDirModelMap = businessDirModels.stream()
                .collect(Collectors.toMap(BusinessDirModel::getBusinessCode, Function.identity()));

        // 遍历每个业务编码，处理其下的作业
        for (Map.Entry<String, List<PageDesign>> entry : haveBusinessCodeMap.entrySet()) {
            // One iteration handles all page designs of one business code. A failure here is
            // logged and only affects this code.
            try {
                String relateBusinessCode = entry.getKey();
                List<PageDesign> pageDesignModels = entry.getValue();
                BusinessDirModel dirModel = businessDirModelMap.get(relateBusinessCode);
                if (dirModel == null) {
                    continue; // 无对应业务对象，跳过
                }
                // 获取资源树，若不存在则创建“作业设计”目录节点
                List<BusinessDirTreeInfo> businessDirTree = dirModel.getBusinessDirTree();
                // Page designs hang under the JOB folder, and PAGE_DESIGN is the type of each
                // design's own folder inside it. dealPageDesign strips only top-level PAGE_DESIGN
                // nodes, so these nested folders are rebuilt here instead.
                if (CollUtil.isEmpty(businessDirTree) || businessDirTree.stream().noneMatch(info -> Objects.equals(info.getType(), BusinessDirEnum.JOB.getType()))) {
                    BusinessDirTreeInfo parentFolder = businessDirOtherServiceImpl.createParentFolder(relateBusinessCode, dirModel, BusinessDirEnum.JOB.getName(), BusinessDirEnum.JOB.getType());
                    List<BusinessDirTreeInfo> tree = businessDirTree != null ? businessDirTree : new ArrayList<>();
                    tree.add(parentFolder);
                    dirModel.setBusinessDirTree(tree);
                }
                // 获取“作业设计”目录节点
                BusinessDirTreeInfo businessDirTreeInfo = getBusinessDirTreeInfoByType(dirModel, BusinessDirEnum.JOB.getType(), relateBusinessCode, BusinessDirEnum.JOB.getName());

                if (businessDirTreeInfo == null) {
                    continue;
                }

                // 处理业务编码下的作业列表
                if (CollUtil.isNotEmpty(pageDesignModels)) {
                    // 按创建时间升序排序
                    pageDesignModels.sort(Comparator.comparing(MongoBaseDto::getCreateDate));

                    // 存储父目录资源
                    List<BusinessDirTreeInfo> businessDirParentlList = new ArrayList<>();
                    // The four sub-page types are mapped to their names and translated in one
                    // translateBatch call for this business code. The result is passed to each
                    // BusinessResourceTreeUtil builder below.
                    Map<String, String> content = new HashMap<>();
                    content.put(BusinessDirEnum.DATA_ENTRY_DESIGN.getType(), BusinessDirEnum.DATA_ENTRY_DESIGN.getName());
                    content.put(BusinessDirEnum.DATA_ENTRY_BROWSE.getType(), BusinessDirEnum.DATA_ENTRY_BROWSE.getName());
                    content.put(BusinessDirEnum.DATA_ENTRY_EDIT.getType(), BusinessDirEnum.DATA_ENTRY_EDIT.getName());
                    content.put(BusinessDirEnum.DATA_ENTRY_RULE.getType(), BusinessDirEnum.DATA_ENTRY_RULE.getName());
                    Map<String, Map<String, MultiLanguageDTO>> businessSubNameLang = translateService.translateBatch(content, "businessSubName");
                    // 遍历作业列表，生成作业目录和子页面资源
                    for (PageDesign pageDesign : pageDesignModels) {
                        // 创建作业目录资源
                        BusinessDirTreeInfo pageDesignFolder = businessDirOtherServiceImpl.createSourceFolderOfType(pageDesign.getName(), BusinessDirEnum.PAGE_DESIGN.getType());
                        // Each page design becomes one folder. Its sub code, business code, model
                        // id (from the simple model code) and service code come from the design,
                        // and folders are added in creation-date order from the sort above.
                        pageDesignFolder.setBusinessSubCode(pageDesign.getCode())
                                .setBusinessCode(pageDesign.getBusinessCode())
                                .setModelId(pageDesign.getSimpleModelCode())
                                .setServiceCode(pageDesign.getServiceCode());

                        // 处理单据类型
                        String category = pageDesign.getCategory();
                        // category is stored on the folder and is also the switch key below. A
                        // null category makes the switch throw NullPointerException, and the catch
                        // then skips this whole business code without saving.
                        pageDesignFolder.setCategory(category);

                        // 存储作业子页面资源
                        List<BusinessDirTreeInfo> businessPageDesigns = new ArrayList<>();

                        // 根据单据类型生成对应子页面资源
                        switch (category) {
                            // 单档：仅生成设计资源
                            case "SIGN-DOCUMENT":
                            case "TREEDATA-SINGLE-DOCUMENT":
                                // Single-document categories get one child, built by
                                // getDuoLanBusinessPageDesign from the design's code, business
                                // code and service code.
                                BusinessDirTreeInfo duoLanBusinessPageDesign = BusinessResourceTreeUtil.getDuoLanBusinessPageDesign(
                                        pageDesign.getCode(), pageDesign.getBusinessCode(), pageDesign.getServiceCode(), businessSubNameLang);
                                businessPageDesigns.add(duoLanBusinessPageDesign);
                                break;
                            // 双档：生成浏览、编辑资源
                            case "DOUBLE-DOCUMENT-FORM":
                            // Example: a DOUBLE-DOCUMENT design gets two children, browse first
                            // and then edit, each built from the same three codes and the
                            // translated names.
                            case "TREEDATA-DOUBLE-DOCUMENT-FORM":
                            case "DOUBLE-DOCUMENT":
                            case "DOUBLE-DOCUMENT-MULTI":
                            case "TREEDATA-DOUBLE-DOCUMENT":
                            case "TREEDATA-DOUBLE-DOCUMENT-MULTI":
                                BusinessDirTreeInfo brownBusinessPageDesign = BusinessResourceTreeUtil.getBrownBusinessPageDesign(
                                        pageDesign.getCode(), pageDesign.getBusinessCode(), pageDesign.getServiceCode(), businessSubNameLang);
                                BusinessDirTreeInfo editBusinessPageDesign = BusinessResourceTreeUtil.getEditBusinessPageDesign(
                                        pageDesign.getCode(), pageDesign.getBusinessCode(), pageDesign.getServiceCode(), businessSubNameLang);
                                businessPageDesigns.add(brownBusinessPageDesign);
                                businessPageDesigns.add(editBusinessPageDesign);
                                break;
                            // 默认：不生成子页面资源
                            default:
                                // Any other category leaves the design folder with an empty child
                                // list.
                                break;
                        }

                        // 设置作业目录的子页面资源列表
                        pageDesignFolder.setBusinessDirTree(businessPageDesigns);
                        // 添加到父目录列表
                        businessDirParentlList.add(pageDesignFolder);
                    }

                    // 更新“作业设计”目录节点的资源列表（包含所有作业目录）
                    businessDirTreeInfo.setBusinessDirTree(businessDirParentlList);
                }
                // 保存业务对象
                mongoMultiVersionsRepositoryDecorator.saveEntity(dirModel);
            } catch (Exception e) {
                // If one business code fails, for example in translation or in a builder, that
                // object stays as dealPageDesign saved it, with its top-level PAGE_DESIGN nodes
                // already removed.
                log.error("处理dealHaveBusinessCodeForPageDesign方法的 [{}]时发生错误: {}", entry.getKey(), e.getMessage(), e);
            }
        }
    }

    /**
     * 处理服务历史数据的入口方法
     * 查询并分组业务对象，调用核心处理逻辑
     *
     * @param dto 筛选条件（含应用编码/业务对象编码）
     */
    @Override
    public void dealServiceHistoryData(DealSourceHistoryDto dto) {
        log.info("处理服务历史数据入参:{}", JSON.toJSONString(dto));

        // 根据条件查询业务对象
        List<BusinessDirModel> businessDirModels = queryBusinessDirs(dto);

        // Returns early when no business object matches, so dealService is never called with an
        // empty map.
        if (CollUtil.isEmpty(businessDirModels)) {
            log.info("处理服务历史数据未查询到业务对象");
            return;
        }

        // 按应用编码分组业务对象
        Map<String, List<BusinessDirModel>> map = businessDirModels.stream()
                .collect(Collectors.groupingBy(BusinessDirModel::getApplication));
        dealService(map);
    }

    /**
     * 根据查询条件查询业务对象列表
     * 支持按应用编码或业务对象编码筛选
     *
     * @param dto 查询条件（应用编码/业务对象编码）
     * @return 符合条件的业务对象列表（非null，无匹配结果时返回空列表）
     */
    private List<BusinessDirModel> queryBusinessDirs(DealSourceHistoryDto dto) {
        // An empty Criteria matches every document, so with neither field set all business objects
        // are loaded. Example: application A with code B1 gives a query for application A and
        // businessCode B1, while A alone gives every object of A.
        Criteria criteria = new Criteria();

        if(dto.getApplication() != null) {
            criteria = criteria.and("application").is(dto.getApplication());
        }

        if (dto.getBusinessCode() != null) {
            criteria = criteria.and("businessCode").is(dto.getBusinessCode());
        }

        Query query = Query.query(criteria);
        List<BusinessDirModel> businessDirModels = mongoMultiVersionsRepositoryDecorator.find(query, BusinessDirModel.class);

        // dealMonitorHistoryData streams this result without a check of its own, so it relies on
        // this fallback.
        return businessDirModels != null ? businessDirModels : new ArrayList<>();
    }

    /**
     * 处理服务历史数据的核心方法
     * 遍历应用及其服务模板，区分有/无业务编码的情况分别处理
     *
     * @param map key：应用编码；value：该应用下的业务对象列表
     */
    private void dealService(Map<String, List<BusinessDirModel>> map) {
        Set<String> keys = map.keySet();
        for (String key : keys) {
            try {
                log.info("开始处理服务历史数据 当前应用为:{}", key);

                // 根据应用编码查询该应用下的所有服务模板
                Criteria cri = Criteria.where("applicationCode").is(key);
                Query queryService = new Query(cri);
                // Templates are matched on the applicationCode field, not on application as for
                // the other three kinds.
                List<AdTemplate> adTemplates = mongoMultiVersionsRepositoryDecorator.find(queryService, AdTemplate.class);

                if (CollUtil.isEmpty(adTemplates)) {
                    continue;
                }

                // 获取当前应用下的业务对象列表
                List<BusinessDirModel> businessDirModels = map.get(key);

                // 拆分有业务编码和无业务编码的服务模板
                List<AdTemplate> haveBusinessCodeLists = adTemplates.stream().filter(a -> a.getBusinessCode() != null).collect(Collectors.toList());
                List<AdTemplate> noBusinessCodeLists = adTemplates.stream().filter(a -> a.getBusinessCode() == null).collect(Collectors.toList());

                // 处理无业务编码的服务模板（挂载到应用默认业务对象）
                if (CollUtil.isNotEmpty(noBusinessCodeLists)) {
                    // As with monitor rules, templates without a code are given the default
                    // business object's code first. The coded list is then rebuilt, so those
                    // templates are mounted again together with the other templates of that code.
                    dealNoBusinessCodeForService(noBusinessCodeLists, key);
                    // The rebuilt list holds the same template objects, now carrying the default
                    // code, next to those that already had a code.
                    haveBusinessCodeLists = adTemplates.stream().filter(a -> a.getBusinessCode() != null).collect(Collectors.toList());
                }

                // 处理有业务编码的服务模板（挂载到指定业务对象）
                if (CollUtil.isNotEmpty(haveBusinessCodeLists)) {
                    dealHaveBusinessCodeForService(haveBusinessCodeLists, businessDirModels);
                }
            } catch (Exception e) {
                log.error("处理服务历史数据发送异常,异常内容:{},当前应用为:{}", e.getMessage(), key, e);
            }
        }
    }

    /**
     * 根据类型获取或创建业务目录资源节点
     * 若节点不存在，自动创建空资源返回
     *
     * @param dirModel 业务对象
     * @param type 资源类型
     * @param businessCode 业务编码
     * @param name 资源名称（用于创建节点时）
     * @return 对应类型的业务目录资源节点
     */
    private BusinessDirTreeInfo getBusinessDirTreeInfoByType(BusinessDirModel dirModel, String type, String businessCode, String name) {
        // The tree must be non-null here. Each caller either sets it first or has already streamed
        // or added to it.
        List<BusinessDirTreeInfo> haveServiceList = dirModel.getBusinessDirTree();

        // 按类型构建映射，方便查询
        Map<String, BusinessDirTreeInfo> typeToBusinessMap = haveServiceList.stream()
                .collect(Collectors.toMap(
                        BusinessDirTreeInfo::getType,
                        info -> info,
                        (existing, replacement) -> existing
                ));

        // The merge function keeps the first node of each type. With two folders of the requested
        // type, the earlier one in the list is returned and filled. Example: types SERVICE,
        // MONITOR, MONITOR return the node at index 1 for MONITOR.
        BusinessDirTreeInfo businessDirTreeInfo = typeToBusinessMap.get(type);

        // 若节点不存在，创建空资源返回（不保存到数据库）
        if (businessDirTreeInfo == null) {
            // The node built here is not added to dirModel's tree, so children a caller sets on it
            // reach storage only if that caller attaches it. It takes its service code from the
            // business object.
            return new BusinessDirTreeInfo()
                    .setBusinessSubName(name)
                    .setBusinessCode(businessCode)
                    .setServiceCode(dirModel.getServiceCode())
                    .setBusinessDirTree(new ArrayList<>())
                    .setType(type);
        }

        return businessDirTreeInfo;
    }

    /**
     * 处理无业务编码的服务模板
     * 查询或创建应用默认业务对象，并将服务模板挂载到“服务设计”目录下
     *
     * @param noBusinessCodeLists 无业务编码的服务模板列表
     * @param application 应用编码
     */
    private void dealNoBusinessCodeForService(List<AdTemplate> noBusinessCodeLists, String application) {
        // 查询应用默认业务对象，不存在则创建
        BusinessDirModel dir = businessDirOtherServiceImpl.queryBusinessDirModel(application);
        if (dir == null) {
            dir = businessDirOtherServiceImpl.buildBusinessDirModel(application);
        }

        // 获取或创建“服务设计”目录节点
        if (dir.getBusinessDirTree().stream().noneMatch(info -> Objects.equals(info.getType(), BusinessDirEnum.SERVICE.getType()))) {
            dir.getBusinessDirTree().add(businessDirOtherServiceImpl.createParentFolder(dir.getBusinessCode(), dir, BusinessDirEnum.SERVICE.getName(), BusinessDirEnum.SERVICE.getType()));
        }
        BusinessDirTreeInfo businessDirTreeInfo = getBusinessDirTreeInfoByType(dir, BusinessDirEnum.SERVICE.getType(), dir.getBusinessCode(), BusinessDirEnum.SERVICE.getName());

        assert businessDirTreeInfo != null;
        List<BusinessDirTreeInfo> businessParentLists = new ArrayList<>();

        // 遍历服务模板，转换为资源并挂载，更新服务模板的业务编码
        for (AdTemplate adTemplate : noBusinessCodeLists) {
            // Each template has its own try, so one failing template is logged and the rest
            // continue. The resource is added to the list before the template is saved, so it
            // stays listed in the folder even when the save fails.
            try {
                // Templates are keyed by objectId. Example: default code D1 and object id T9 give
                // the SERVICE path prefix followed by D1/T9.
                BusinessDirTreeInfo info = new BusinessDirTreeInfo()
                        .setBusinessCode(dir.getBusinessCode())
                        .setLang(adTemplate.getLang())
                        .setBusinessSubCode(adTemplate.getObjectId())
                        .setBusinessSubName(adTemplate.getName())
                        .setType(BusinessDirEnum.SERVICE.getSubPath())
                        .setPath(BusinessDirEnum.SERVICE.getPath() + dir.getBusinessCode() + "/" + adTemplate.getObjectId())
                        .setBusinessSubCode(adTemplate.getObjectId());

                businessParentLists.add(info);
                // Setting the code in memory is what lets dealService's rebuilt list include the
                // template, even when the save that follows fails.
                adTemplate.setBusinessCode(dir.getBusinessCode());
                mongoMultiVersionsRepositoryDecorator.saveEntity(adTemplate);
            } catch (Exception e) {
                log.error("处理dealNoBusinessCodeForService方法的 [{}]时发生错误: {}", dir.getBusinessCode(), e.getMessage(), e);
            }
        }

        // 更新“服务设计”目录节点的资源列表并保存业务对象
        businessDirTreeInfo.setBusinessDirTree(businessParentLists);
        // Replaces the SERVICE folder's children with only this run's code-less templates.
        // dealHaveBusinessCodeForService then rewrites the same folder when the default object is
        // in this application's list.
        mongoMultiVersionsRepositoryDecorator.saveEntity(dir);
    }

    /**
     * 处理有业务编码的服务模板
     * 将服务模板挂载到指定业务对象的“服务设计”目录下
     *
     * @param haveBusinessCodeLists 有业务编码的服务模板列表
     * @param businessDirModels 业务对象列表
     */
    private void dealHaveBusinessCodeForService(List<AdTemplate> haveBusinessCodeLists,
                                                List<BusinessDirModel> businessDirModels) {
        // 按业务编码分组服务模板
        Map<String, List<AdTemplate>> haveBusinessCodeMap = haveBusinessCodeLists.stream()
                .collect(Collectors.groupingBy(AdTemplate::getBusinessCode));

        // 构建业务编码到业务对象的映射
        Set<String> businessCodes = haveBusinessCodeMap.keySet();
        // Duplicate codes follow the same rule as in the monitor path: a repeated business code in
        // this application makes toMap throw, and dealService skips the application.
        Map<String, BusinessDirModel> businessDirModelMap = businessDirModels.stream()
                .collect(Collectors.toMap(BusinessDirModel::getBusinessCode, model -> model));

        // 遍历每个业务编码，处理其下的服务模板
        for (String businessCode : businessCodes) {
            try {
                BusinessDirModel businessDirModel = businessDirModelMap.get(businessCode);
                if (null == businessDirModel) {
                    continue; // 无对应业务对象，跳过
                }

                // 校验业务编码一致性（避免map推导异常）
                if (!businessCode.equals(businessDirModel.getBusinessCode())) {
                    continue;
                }

                // 获取资源树，若不存在则创建“服务设计”目录节点
                List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();
                // A null tree is replaced by a new list, so the SERVICE folder can be attached and
                // saved with the model.
                if (CollUtil.isEmpty(businessDirTree) || businessDirTree.stream().noneMatch(info -> Objects.equals(info.getType(), BusinessDirEnum.SERVICE.getType()))) {
                    BusinessDirTreeInfo parentFolder = businessDirOtherServiceImpl.createParentFolder(businessCode, businessDirModel, BusinessDirEnum.SERVICE.getName(), BusinessDirEnum.SERVICE.getType());
                    List<BusinessDirTreeInfo> tree = businessDirTree != null ? businessDirTree : new ArrayList<>();
                    tree.add(parentFolder);
                    businessDirModel.setBusinessDirTree(tree);
                }

                // 获取“服务设计”目录节点
                BusinessDirTreeInfo businessDirTreeInfo = getBusinessDirTreeInfoByType(businessDirModel, BusinessDirEnum.SERVICE.getType(), businessCode, BusinessDirEnum.SERVICE.getName());

                assert businessDirTreeInfo != null;
                List<BusinessDirTreeInfo> businessParentLists = new ArrayList<>();
                List<AdTemplate> adTemplateLists = haveBusinessCodeMap.get(businessCode);

                // 遍历服务模板，转换为资源并挂载
                for (AdTemplate adTemplate : adTemplateLists) {
                    // Resources use objectId as their sub code. They appear in the order the query
                    // returned the templates, because service templates are not sorted by creation
                    // date as monitor rules are.
                    BusinessDirTreeInfo info = new BusinessDirTreeInfo()
                            .setBusinessCode(adTemplate.getBusinessCode())
                            .setLang(adTemplate.getLang())
                            .setBusinessSubCode(adTemplate.getObjectId())
                            .setBusinessSubName(adTemplate.getName())
                            .setType(BusinessDirEnum.SERVICE.getSubPath())
                            .setPath(BusinessDirEnum.SERVICE.getPath() + adTemplate.getBusinessCode() + "/" + adTemplate.getObjectId());
                    businessParentLists.add(info);
                }

                // 更新“服务设计”目录节点的资源列表并保存
                businessDirTreeInfo.setBusinessDirTree(businessParentLists);
                // The whole SERVICE folder is overwritten. Children not built from a current
                // template, such as SERVICE_ARRANGE entries, are dropped for every business object
                // that has templates.
                mongoMultiVersionsRepositoryDecorator.saveEntity(businessDirModel);
            } catch (Exception e) {
                log.error("处理dealHaveBusinessCodeForService方法的 [{}]时发生错误: {}", businessCode, e.getMessage(), e);
            }
        }
    }

    /**
     * 按条件删除所有业务对象下的“服务编排”资源
     * 删除顶层的“服务编排”节点及“服务设计”目录下的“服务编排”子资源，保留其他资源和节点
     *
     * @param dto 筛选条件（含应用编码/业务对象编码）
     */
    @Override
    public void deleteServiceHistoryData(DealSourceHistoryDto dto) {
        // 根据条件查询业务对象
        List<BusinessDirModel> businessDirModels = queryBusinessDirs(dto);

        // With no match, nothing is loaded or saved.
        if (CollUtil.isEmpty(businessDirModels)) {
            return;
        }

        // 按应用编码分组业务对象
        Map<String, List<BusinessDirModel>> map = businessDirModels.stream()
                .collect(Collectors.groupingBy(BusinessDirModel::getApplication));

        deleteServiceOfType(map);
    }

    /**
     * 删除“服务编排”资源的核心方法
     * 遍历应用及其业务对象，删除顶层及“服务设计”下的“服务编排”资源
     *
     * @param map key：应用编码；value：该应用下的业务对象列表
     */
    private void deleteServiceOfType(Map<String, List<BusinessDirModel>> map) {
        Set<String> keys = map.keySet();
        for (String key : keys) {
            try {
                log.info("开始删除服务历史数据 当前应用为:{}", key);

                // 获取当前应用下的业务对象列表
                List<BusinessDirModel> businessDirModels = map.get(key);

                // Business objects are changed only in memory until the save below, which runs for
                // each object even when nothing was removed.
                if (CollUtil.isNotEmpty(businessDirModels)) {
                    // 遍历每个业务对象，处理其资源树
                    for (BusinessDirModel businessDirModel : businessDirModels) {
                        List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();

                        if (CollUtil.isNotEmpty(businessDirTree)) {
                            // An explicit Iterator lets top-level SERVICE_ARRANGE nodes be removed
                            // while the list is walked. Removing through the list itself inside
                            // this loop would throw ConcurrentModificationException.
                            Iterator<BusinessDirTreeInfo> iterator = businessDirTree.iterator();
                            while (iterator.hasNext()) {
                                BusinessDirTreeInfo bu = iterator.next();
                                if (BusinessDirEnum.SERVICE_ARRANGE.getType().equals(bu.getType())) {
                                    iterator.remove();
                                }
                                // SERVICE folders are kept. Their child list is replaced by a
                                // filtered copy without SERVICE_ARRANGE entries, and all other
                                // children stay in their order.
                                if (BusinessDirEnum.SERVICE.getType().equals(bu.getType())) {
                                    List<BusinessDirTreeInfo> trees = bu.getBusinessDirTree();
                                    if (CollUtil.isNotEmpty(trees)) {
                                        // 过滤删除服务编排
                                        trees = trees.stream()
                                            .filter(info -> !BusinessDirEnum.SERVICE_ARRANGE.getType().equals(info.getType()))
                                            .collect(Collectors.toList());
                                        bu.setBusinessDirTree(trees);
                                    }
                                }
                            }
                        }
                        // One save per business object writes both kinds of removal at once.
                        mongoMultiVersionsRepositoryDecorator.saveEntity(businessDirModel);
                    }
                }
            } catch (Exception e) {
                // 捕获并记录异常，不影响其他应用的处理
                log.error("删除服务历史数据发送异常,异常内容:{},当前应用为:{}", e.getMessage(), key, e);
            }
        }
    }

    /**
     * 综合处理所有类型的历史数据
     * 依次调用模型、作业、服务、侦测的处理方法
     *
     * @param dto 筛选条件（含应用编码/业务对象编码）
     */
    @Override
    public void dealHistoryData(DealSourceHistoryDto dto) {
        // 处理模型历史数据
        dealModelHistoryData(dto);

        // 处理作业历史数据
        dealPageDesignHistoryData(dto);

        // 处理服务历史数据
        dealServiceHistoryData(dto);

        // 处理侦测历史数据
        dealMonitorHistoryData(dto);
    }
}
