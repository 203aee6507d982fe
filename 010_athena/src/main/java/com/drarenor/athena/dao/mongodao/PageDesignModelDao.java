/*
 * Loads, reshapes, writes and deletes page design models stored in MongoDB by code and
 * serviceCode, plus two side collections: child records linking each nested child table name to
 * its main model, and relation records for quote-query fields. Reads mostly use the
 * multi-repository decorator, with fallbacks to the primary decorator, to child records, or to a
 * branch/standard database switch. Many reads then edit the loaded tree in place, lifting group
 * members into their model's field list and dropping logic fields at every depth. Insert and
 * update rebuild the side records, and update also records or withdraws delete-API entries.
 */
package com.drarenor.athena.dao.mongodao;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.domain.modeldesign.DeleteApiMetaDataInfo;
import com.drarenor.athena.domain.modeldesign.GetModelsByAppsAndServiceCodeRequest;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModelChild;
import com.drarenor.athena.domain.modeldesign.PageDesignModelRelation;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.dto.action.ActionIdAutoGenerationDto;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.mysql.domain.model.FieldGroupPO;
import com.drarenor.athena.mysql.domain.model.ModelAssignmentPO;
import com.drarenor.athena.mysql.domain.model.ModelFieldPO;
import com.drarenor.athena.mysql.domain.model.ModelRelationPO;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.mysql.repository.FieldGroupMapper;
import com.drarenor.athena.mysql.repository.ModelAssignmentMapper;
import com.drarenor.athena.mysql.repository.ModelFieldMapper;
import com.drarenor.athena.mysql.repository.ModelRelationMapper;
import com.drarenor.athena.service.dictionary.DictionaryService;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.actionMetaData.ActionMetaDataUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class PageDesignModelDao {

    /**
     * Store used by nearly every read and write here; the primary decorator below is used only as
     * a fallback or for the association and branch listings.
     */
    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    /**
     * Relational assignment rows; each row carries a model id and the ids of its direct children,
     * walked by getAllSubCodes.
     */
    @Autowired
    private ModelAssignmentMapper modelAssignmentMapper;

    /**
     * Field rows read only while rebuilding models from the relational tables in
     * getPageDesignModelListByServiceCode.
     */
    @Autowired
    private ModelFieldMapper modelFieldMapper;

    @Autowired
    private ModelRelationMapper modelRelationMapper;

    @Autowired
    private FieldGroupMapper fieldGroupMapper;

    /**
     * Turns relational rows into PageDesignModel objects, both one row at a time and as a whole
     * set with fields, relations and groups.
     */
    @Autowired
    private ModelBeanConvertUtil modelBeanConvertUtil;

    @Autowired
    private ApplicationMapper applicationMapper;

    /**
     * Supplies the owning application, whose commonApp flag marks a model's source and whose
     * individual/branch data drives one fallback read.
     */
    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    /**
     * Second Mongo store, queried with the same Query objects when the multi decorator finds
     * nothing, and directly by the association branch of queryByApplicationSix.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * Gives the dictionary rows whose values are copied onto fields that carry a dictionaryId.
     */
    @Autowired
    private DictionaryService dictionaryService;

    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    /**
     * Builds the serviceName strings that key action metadata and delete-API records.
     */
    @Autowired
    private ActionMetaDataUtils actionMetaDataUtils;

    //根据对象编码和服务组件查找主对象
    public PageDesignModel queryModelByCodeAndServiceCodeWithAll(String code, String serviceCode) {
        // No abandon filter and no reshaping, so abandoned documents are returned and groups and
        // logic fields stay exactly as stored.
        Query query = new Query(Criteria.where("code").is(code).and("serviceCode").is(serviceCode));
        return mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
    }

    /**
     * 根据对象编码和服务组件查找主对象, 去除逻辑字段
     * @param code
     * @param serviceCode
     * @return
     */
    public PageDesignModel queryModelByCodeAndServiceCode(String code, String serviceCode) {
        Query query = new Query(Criteria.where("code").is(code).and("serviceCode").is(serviceCode));
        PageDesignModel pageDesignModel = mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
        // A missing document is returned as null without touching anything; otherwise logic fields
        // are dropped in place from the returned object only, and nothing is written back.
        if (null != pageDesignModel) {
            Model model = pageDesignModel.getModel();
            //分组删除逻辑字段
            this.deleteLogicInGroup(model);
            // Group fields themselves are kept here, holding their now logic-free children, unlike
            // the NoNeedGroup readers that flatten groups away.
            List<ModelField> fields = model.getFields();
            fields.removeIf(e -> StringUtils.equals(FieldTypeEnum.LOGIC.getCode(), e.getType()));
            List<Model> children = model.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                removeLogicField(children);
            }
        }
        return pageDesignModel;
    }

    /**
     * 删除分组下的逻辑字段
     * @param model
     */
    private void deleteLogicInGroup(Model model) {
        List<ModelField> fields = model.getFields();
        for (ModelField modelField : fields) {
            // Only the members of top-level group fields are filtered here; the top-level list
            // itself is filtered by the caller right after this returns.
            if (modelField.getType().equals(FieldTypeEnum.GROUP.getCode())) {
                List<ModelField> children = modelField.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    children.removeIf(e -> StringUtils.equals(FieldTypeEnum.LOGIC.getCode(), e.getType()));
                }
            }
        }

        // Nested child models go through deleteLogicInChildGroup, which filters each child model's
        // own field list at every depth.
        deleteLogicInChildGroup(model.getChildren());

    }

    /**
     * 删除子分组下的逻辑字段
     * @param children
     */
    private void deleteLogicInChildGroup(List<Model> children) {
        // A null or empty list ends the recursion, so leaf models need no special case.
        if (CollectionUtils.isNotEmpty(children)) {
            for (Model model : children) {
                model.getFields().removeIf(e -> StringUtils.equals(FieldTypeEnum.LOGIC.getCode(), e.getType()));
                // Depth-first: each child model is cleaned before its own children, and the
                // recursion is as deep as the model tree.
                if (CollectionUtils.isNotEmpty(model.getChildren())) {
                    deleteLogicInChildGroup(model.getChildren());
                }
            }
        }
    }

    //根据对象编码查找详细设计对象
    public PageDesignModel queryModelNoLogic(String code, String serviceCode) {
        // Same lookup as queryModelByCodeAndServiceCode, but group members are left alone; only
        // top-level and child-model field lists lose their logic fields.
        Query query = new Query(Criteria.where("code").is(code).and("serviceCode").is(serviceCode));
        PageDesignModel pageDesignModel = mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
        Model model = pageDesignModel.getModel();
        List<ModelField> fields = model.getFields();
        fields.removeIf(e -> StringUtils.equals(FieldTypeEnum.LOGIC.getCode(), e.getType()));
        List<Model> children = model.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            removeLogicField(children);
        }
        return pageDesignModel;
    }

    //根据对象编码查找详细设计对象
    public PageDesignModel queryModelByCodeNoNeedGroup(String code, String serviceCode) {
        // The abandon $ne 1 condition excludes abandoned models while still matching documents
        // that have no abandon field at all, since $ne matches missing fields in MongoDB.
        Query query = new Query(Criteria.where("code").is(code).and("serviceCode").is(serviceCode).and("abandon").ne(1));
        PageDesignModel pageDesignModel = mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
        // The same Query is re-run against the primary store, so the filter rules are identical in
        // both lookups.
        if(pageDesignModel == null){
            pageDesignModel = mongoPrimaryRepositoryDecorator.findOne(query, PageDesignModel.class);
        }
        // With no document, no model or an empty top-level field list, the document is returned
        // unchanged, so its child models are then neither flattened nor stripped of logic fields.
        if (null == pageDesignModel || pageDesignModel.getModel() == null || CollUtil.isEmpty(pageDesignModel.getModel().getFields())) {
            return pageDesignModel;
        }
        Model model = pageDesignModel.getModel();
        List<ModelField> fields = model.getFields();
        List<ModelField> resultFields = new ArrayList<>();
        // Flattening example: fields [a, G{b, c}, L] where G is a group and L a logic field become
        // [a, b, c, L] here and [a, b, c] after the removeIf below; a group with no members
        // disappears entirely.
        for (ModelField modelField : fields) {
            // Sort is cleared on each top-level entry, but members lifted out of a group keep
            // whatever sort they carried.
            modelField.setSort(null);
            if (FieldTypeEnum.GROUP.getCode().equals(modelField.getType())) {
                List<ModelField> children = modelField.getChildren();
                if (CollUtil.isNotEmpty(children)) {
                    for (ModelField childModelField : children) {
                        resultFields.add(childModelField);
                    }
                }
            }else {
                resultFields.add(modelField);
            }
        }
        model.setFields(resultFields);
        List<Model> children = model.getChildren();
        // Child models are flattened before logic removal, so logic fields that sat inside a
        // child's group are lifted first and then caught by removeLogicField.
        dealGroup(children);
        model.getFields().removeIf(e -> StringUtils.equals(FieldTypeEnum.LOGIC.getCode(), e.getType()));
        if (!CollectionUtils.isEmpty(children)) {
            removeLogicField(children);
        }
        return pageDesignModel;
    }

    //根据对象编码查找详细设计对象
    public PageDesignModel queryModelByCodeNoNeedGroupSourceTree(String code) {
        // Matches on code alone, across every serviceCode; when several service codes share a
        // code, findOne returns whichever match the store yields first.
        Query query = new Query(Criteria.where("code").is(code).and("abandon").ne(1));
        PageDesignModel pageDesignModel = mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
        if(pageDesignModel == null){
            pageDesignModel = mongoPrimaryRepositoryDecorator.findOne(query, PageDesignModel.class);
        }
        // Only a missing document short-circuits here; a found document goes straight into the
        // same flatten-then-strip sequence as queryModelByCodeNoNeedGroup.
        if (null == pageDesignModel) {
            return pageDesignModel;
        }
        Model model = pageDesignModel.getModel();
        List<ModelField> fields = model.getFields();
        List<ModelField> resultFields = new ArrayList<>();
        for (ModelField modelField : fields) {
            modelField.setSort(null);
            if (FieldTypeEnum.GROUP.getCode().equals(modelField.getType())) {
                List<ModelField> children = modelField.getChildren();
                if (CollUtil.isNotEmpty(children)) {
                    for (ModelField childModelField : children) {
                        resultFields.add(childModelField);
                    }
                }
            }else {
                resultFields.add(modelField);
            }
        }
        model.setFields(resultFields);
        List<Model> children = model.getChildren();
        dealGroup(children);
        model.getFields().removeIf(e -> StringUtils.equals(FieldTypeEnum.LOGIC.getCode(), e.getType()));
        if (!CollectionUtils.isEmpty(children)) {
            removeLogicField(children);
        }
        return pageDesignModel;
    }

    //根据对象编码查找详细设计对象
    public PageDesignModel queryModelNoGroupNoLogic(String code, String serviceCode) {
        // Same filter, primary fallback and flatten-then-strip sequence as
        // queryModelByCodeNoNeedGroup, without its early return for an empty model.
        Query query = new Query(Criteria.where("code").is(code).and("serviceCode").is(serviceCode).and("abandon").ne(1));
        PageDesignModel pageDesignModel = mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
        if(pageDesignModel == null){
            pageDesignModel = mongoPrimaryRepositoryDecorator.findOne(query, PageDesignModel.class);
        }
        Model model = pageDesignModel.getModel();
        List<ModelField> fields = model.getFields();
        List<ModelField> resultFields = new ArrayList<>();
        for (ModelField modelField : fields) {
            modelField.setSort(null);
            if (FieldTypeEnum.GROUP.getCode().equals(modelField.getType())) {
                List<ModelField> children = modelField.getChildren();
                if (CollUtil.isNotEmpty(children)) {
                    for (ModelField childModelField : children) {
                        resultFields.add(childModelField);
                    }
                }
            }else {
                resultFields.add(modelField);
            }
        }
        model.setFields(resultFields);
        List<Model> children = model.getChildren();
        dealGroup(children);
        model.getFields().removeIf(e -> StringUtils.equals(FieldTypeEnum.LOGIC.getCode(), e.getType()));
        if (!CollectionUtils.isEmpty(children)) {
            removeLogicField(children);
        }
        return pageDesignModel;
    }

    ////根据对象编码查找详细设计对象,把分组下的字段加入到表字段中
    public PageDesignModel queryModelByCodePartModeNeedGroup(String code, String serviceCode) {
        // The lookup runs inside switchStandardDatabase, and queryModelByCodePartMode has already
        // removed logic fields, so only the group flattening remains to do here.
        PageDesignModel pageDesignModel = SwitchDatabaseUtils.switchStandardDatabase(() -> this.queryModelByCodePartMode(code, serviceCode, false, false));
        // Null when neither a main document nor a child record for this code was found.
        if (pageDesignModel == null) {
            return null;
        }
        Model model = pageDesignModel.getModel();
        List<ModelField> fields = model.getFields();
        List<ModelField> resultFields = new ArrayList<>();
        for (ModelField modelField : fields) {
            modelField.setSort(null);
            if (FieldTypeEnum.GROUP.getCode().equals(modelField.getType())) {
                List<ModelField> children = modelField.getChildren();
                if (CollUtil.isNotEmpty(children)) {
                    for (ModelField childModelField : children) {
                        resultFields.add(childModelField);
                    }
                }
            } else {
                resultFields.add(modelField);
            }
        }
        model.setFields(resultFields);
        List<Model> children = model.getChildren();
        // Child models are flattened too, but no further logic pass is needed because the lookup
        // above already stripped them at every depth.
        dealGroup(children);
        return pageDesignModel;
    }

    /**
     * 递归删除所有逻辑字段
     * @param children
     */
    private void removeLogicField(List<Model> children) {
        // Edits each child model's field list in place and recurses into its children, so every
        // depth is cleaned.
        for (Model childModel : children) {
            childModel.getFields().removeIf(e -> StringUtils.equals(FieldTypeEnum.LOGIC.getCode(), e.getType()));
            if (!CollectionUtils.isEmpty(childModel.getChildren())) {
                removeLogicField(childModel.getChildren());
            }
        }
    }
    /**
     * 递归处理所有分组字段,
     * @param childrenModels
     */
    private void dealGroup(List<Model> childrenModels){
        // Null or empty input ends the recursion and is the normal stop at leaf models.
        if (CollUtil.isEmpty(childrenModels)) {
            return;
        }
        for (Model model : childrenModels) {
            // A new list replaces each model's fields rather than editing the old one, so group
            // field objects drop out of the tree while their members take their place in order.
            List<ModelField> resultFields = new ArrayList<>();
            for (ModelField modelField : model.getFields()) {
                modelField.setSort(null);
                if (FieldTypeEnum.GROUP.getCode().equals(modelField.getType())) {
                    List<ModelField> children = modelField.getChildren();
                    if (CollUtil.isNotEmpty(children)) {
                        for (ModelField childModelField : children) {
                            resultFields.add(childModelField);
                        }
                    }
                }else {
                    resultFields.add(modelField);
                }
            }
            model.setFields(resultFields);
            // Children are flattened after their parent, depth-first, with the same lifting rule
            // at each level.
            if (CollUtil.isNotEmpty(model.getChildren())) {
                dealGroup(model.getChildren());
            }
        }
    }


    ////根据对象编码查找详细设计对象,主表找不到时从子表查找
    public PageDesignModel queryModelByCodePartMode(String code, String serviceCode, boolean needBtAndDic, boolean needGroup) {
        PageDesignModel pageDesignModel = null;
        // Lookup order: a non-abandoned main document with this code; else a child record whose
        // childModelId is the code, then its main document, then the child model named by the code
        // inside that main's tree.
        Query query = new Query(Criteria.where("code").is(code).and("serviceCode").is(serviceCode).and("abandon").ne(1));
        PageDesignModel pageDesignModelFirst = mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
        if (pageDesignModelFirst != null) {
            pageDesignModel = pageDesignModelFirst;
        } else {
            // The child record query has no abandon condition, unlike the main document queries
            // around it.
            Query queryChild = new Query(Criteria.where("childModelId").is(code).and("serviceCode").is(serviceCode));
            PageDesignModelChild pageDesignModelChild = mongoMultiRepositoryDecorator.findOne(queryChild, PageDesignModelChild.class);
            if (pageDesignModelChild != null) {
                String mainModelId = pageDesignModelChild.getMainModelId();
                Query queryMain = new Query(Criteria.where("code").is(mainModelId).and("serviceCode").is(serviceCode).and("abandon").ne(1));
                PageDesignModel pageDesignModelMain = mongoMultiRepositoryDecorator.findOne(queryMain, PageDesignModel.class);
                // A fresh document is assembled for the child table; only needCreateApi is copied
                // here, the rest is filled when the child model is found.
                PageDesignModel pageDesignModelResult = new PageDesignModel();
                pageDesignModelResult.setNeedCreateApi(pageDesignModelMain.getNeedCreateApi());
                List<Model> children = pageDesignModelMain.getModel().getChildren();
                // Example: code detail has child record {childModelId detail, mainModelId order};
                // order is loaded and the Model named detail inside it becomes the result's model.
                PageDesignModel pageDesignModelResult1 = getPageDesignModel(code, pageDesignModelChild, pageDesignModelMain, pageDesignModelResult, children);
                if (pageDesignModelResult1 != null) {
                    pageDesignModel = pageDesignModelResult1;
                }
            }
        }
        // Logic fields are removed from whichever result was found, whether a real main document
        // or the assembled child result.
        if (pageDesignModel != null) {
            pageDesignModel.getModel().getFields().removeIf(e -> StringUtils.equals(FieldTypeEnum.LOGIC.getCode(), e.getType()));
            List<Model> children = pageDesignModel.getModel().getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                removeLogicField(children);
            }
        }
        return pageDesignModel;
    }

    @Nullable
    private PageDesignModel getPageDesignModel(String code, PageDesignModelChild pageDesignModelChild, PageDesignModel pageDesignModelMain, PageDesignModel pageDesignModelResult, List<Model> children) {
        // Each level's siblings are checked by name before any of their subtrees, so a match at
        // this level wins over a deeper one with the same name.
        for (Model model : children) {
            if (model.getName().equals(code)) {
                pageDesignModelResult.setCode(code);
                pageDesignModelResult.setName(model.getComment());
                // The child model's lang map is reduced to a single name entry for the assembled
                // document.
                Map<String, Map<String, String>> lang = model.getLang();
                //处理子表 lang参数
                Map<String, String> nameMap = lang.get("name");
                // When the name translations are empty, the comment translations are used instead,
                // so the result still carries a localized name.
                if (MapUtils.isEmpty(nameMap)) {
                    nameMap = lang.get("comment");
                }
                // Shape of the result lang: {"name": {locale: text}}, with the inner map taken
                // straight from the child model.
                JSONObject lang2 = new JSONObject();
                lang2.put("name", nameMap);
                pageDesignModelResult.setLang(lang2);
                // Application and serviceCode come from the child record, while business code,
                // model type and source are inherited from the main model.
                pageDesignModelResult.setApplication(pageDesignModelChild.getApplication());
                pageDesignModelResult.setServiceCode(pageDesignModelChild.getServiceCode());
                pageDesignModelResult.setModel(model);
                pageDesignModelResult.setRelateBusinessCode(pageDesignModelMain.getRelateBusinessCode());
                pageDesignModelResult.setModelType(pageDesignModelMain.getModelType());
                //设为商用服务件,打标记
                pageDesignModelResult.setSource(pageDesignModelMain.getSource());
                // The same result object is passed down every recursive call and filled only on a
                // match, so no partial data is left on it when nothing matches.
                return pageDesignModelResult;
            }
        }
        // Subtrees are searched in sibling order, and the first subtree that yields a match ends
        // the search.
        for (Model model : children) {
            if (CollUtil.isEmpty(model.getChildren())) {
                continue;
            }
            PageDesignModel resultFromChildren = getPageDesignModel(code, pageDesignModelChild, pageDesignModelMain, pageDesignModelResult, model.getChildren());
            if (resultFromChildren != null) {
                return resultFromChildren;
            }
        }
        // Null signals that no model in this subtree has the requested name, letting the caller
        // try the next sibling.
        return null;
    }

    ////根据对象编码查找详细设计对象,找不到时从主表的子表中查找
    public PageDesignModel queryModelByCodeAndRelatedNoGroup(String code, String serviceCode) {
        // That call already covers the child-record route, so the code below runs only when the
        // standard-database lookup found nothing.
        PageDesignModel pageDesignModelFirst = this.queryModelByCodePartModeNeedGroup(code, serviceCode);
        if (pageDesignModelFirst != null) {
            return pageDesignModelFirst;
        }
        Query queryChild = new Query(Criteria.where("childModelId").is(code).and("serviceCode").is(serviceCode));
        PageDesignModelChild pageDesignModelChild = mongoMultiRepositoryDecorator.findOne(queryChild, PageDesignModelChild.class);
        if (pageDesignModelChild != null) {
            String mainModelId = pageDesignModelChild.getMainModelId();
            //此处可能需要去找主表
            PageDesignModel pageDesignModelMain = queryModelByCodeNoNeedGroup(mainModelId, serviceCode);
            if (pageDesignModelMain != null) {
                List<Model> children = pageDesignModelMain.getModel().getChildren();
                // This repeats the logic removal already done by the loader, leaving the lists
                // unchanged.
                pageDesignModelMain.getModel().getFields().removeIf(e -> StringUtils.equals(FieldTypeEnum.LOGIC.getCode(), e.getType()));
                if (!CollectionUtils.isEmpty(children)) {
                    removeLogicField(children);
                }
                PageDesignModel pageDesignModelResult = new PageDesignModel();
                // Only the direct children of the main model are searched; a child nested deeper
                // than one level is not found on this route.
                for (Model model : children) {
                    if (model.getName().equals(code)) {
                        pageDesignModelResult.setCode(code);
                        pageDesignModelResult.setName(model.getComment());
                        Map<String, Map<String, String>> lang = model.getLang();
                        //处理子表 lang参数
                        Map<String, String> nameMap = lang.get("name");
                        JSONObject lang2 = new JSONObject();
                        lang2.put("name", nameMap);
                        pageDesignModelResult.setLang(lang2);
                        pageDesignModelResult.setApplication(pageDesignModelChild.getApplication());
                        pageDesignModelResult.setServiceCode(pageDesignModelChild.getServiceCode());
                        pageDesignModelResult.setModel(model);
                        pageDesignModelResult.setRelateBusinessCode(pageDesignModelMain.getRelateBusinessCode());
                        pageDesignModelResult.setModelType(pageDesignModelMain.getModelType());
                        //设为商用服务件,打标记
                        pageDesignModelResult.setSource(pageDesignModelMain.getSource());
                        return pageDesignModelResult;
                    }
                }
            }
        }
        // Null when no child record exists, the main model is missing, or no direct child carries
        // this name.
        return null;
    }

    public List<PageDesignModel> queryModelList(List<String> codes, String serviceCode) {
        // No abandon condition; with an empty codes list the $in clause matches nothing and the
        // result is empty.
        Query query = new Query(Criteria.where("code").in(codes).and("serviceCode").is(serviceCode));
        return mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
    }

    public PageDesignModel queryModelByCodeAndServiceCodeFromMysql(String code, String serviceCode, String individualComeFromBranch) {
        PageDesignModel pageDesignModel = null;
        // For models copied from a branch, the read runs with the branch switch outermost and the
        // standard-database switch inside it, so both are in force during queryModel.
        if (StringUtils.isNotBlank(individualComeFromBranch)) {
            pageDesignModel = SwitchDatabaseUtils.switchBranchDatabase(individualComeFromBranch, () -> {
                return SwitchDatabaseUtils.switchStandardDatabase(() -> {
                    return queryModel(code, serviceCode);
                });
            });
        } else {
            pageDesignModel = queryModel(code, serviceCode);
        }
        if (Objects.nonNull(pageDesignModel) && Objects.nonNull(pageDesignModel.getModel()) && CollUtil.isNotEmpty(pageDesignModel.getModel().getFields())) {
            // Collects distinct non-null dictionary ids from the top-level fields, so one batch
            // query serves them all.
            List<Long> dictionaryIds = pageDesignModel.getModel().getFields().stream().map(x -> x.getDictionaryId()).filter(s -> Objects.nonNull(s)).distinct().collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(dictionaryIds)) {
                List<StandardDictionaryPO> standardDictionaryPOS = this.dictionaryService.queryDictionaryByIds(dictionaryIds);
                if (CollectionUtils.isNotEmpty(standardDictionaryPOS)) {
                    // Collectors.toMap throws if two dictionary rows share an id; values are keyed
                    // by id for lookup per field.
                    Map<Long, String> dictMap = standardDictionaryPOS.stream().collect(Collectors.toMap(StandardDictionaryPO::getId, StandardDictionaryPO::getValues));
                    if (MapUtils.isNotEmpty(dictMap)) {
                        // A field whose dictionaryId has no returned row gets null content.
                        pageDesignModel.getModel().getFields().stream().filter(x -> null != x.getDictionaryId()).forEach(x -> x.setDictionaryContent(dictMap.get(x.getDictionaryId())));
                    }
                }
            }
            // Child models are enriched only when the top-level model has fields, because this
            // call sits inside that check.
            dealChildren(pageDesignModel.getModel().getChildren());
        }
        return pageDesignModel;
    }

    private PageDesignModel queryModel(String code, String serviceCode) {
        // Three-step lookup: multi store, primary store, then the main model reached through a
        // child record, which is returned whole rather than narrowed to the child.
        Query query = new Query(Criteria.where("code").is(code).and("serviceCode").is(serviceCode).and("abandon").ne(1));
        PageDesignModel pageDesignModel = mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
        if (pageDesignModel == null) {
            pageDesignModel = mongoPrimaryRepositoryDecorator.findOne(query, PageDesignModel.class);
        }
        if (pageDesignModel == null) {
            //通过子表查询主表
            Query queryChild = new Query(Criteria.where("childModelId").is(code).and("serviceCode").is(serviceCode));
            PageDesignModelChild pageDesignModelChild = mongoMultiRepositoryDecorator.findOne(queryChild, PageDesignModelChild.class);
            if (pageDesignModelChild != null) {
                String mainModelId = pageDesignModelChild.getMainModelId();
                Query queryMain = new Query(Criteria.where("code").is(mainModelId).and("serviceCode").is(serviceCode).and("abandon").ne(1));
                pageDesignModel = mongoMultiRepositoryDecorator.findOne(queryMain, PageDesignModel.class);
            }
        }
        return pageDesignModel;
    }

    /**
     * Enriches every child model at every depth with its own dictionary batch query, so three
     * child models that carry dictionaries cost three service calls.
     */
    private void dealChildren(List<Model> childrenModels) {
        for (Model model : childrenModels) {
            List<Long> dictionaryIds = model.getFields().stream().map(x -> x.getDictionaryId()).filter(s -> Objects.nonNull(s)).distinct().collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(dictionaryIds)) {
                List<StandardDictionaryPO> standardDictionaryPOS = this.dictionaryService.queryDictionaryByIds(dictionaryIds);
                if (CollectionUtils.isNotEmpty(standardDictionaryPOS)) {
                    Map<Long, String> dictMap = standardDictionaryPOS.stream().collect(Collectors.toMap(StandardDictionaryPO::getId, StandardDictionaryPO::getValues));
                    if (MapUtils.isNotEmpty(dictMap)) {
                        model.getFields().stream().filter(x -> null != x.getDictionaryId()).forEach(x -> x.setDictionaryContent(dictMap.get(x.getDictionaryId())));
                    }
                }
            }
            // Recursion follows the child tree depth-first after the current model's fields are
            // done.
            if (CollUtil.isNotEmpty(model.getChildren())) {
                dealChildren(model.getChildren());
            }
        }
    }

    //删除已被废弃的业务模型
    public void deleteAbandonModels(List<String> modelCodes, String serviceCode) {
        // Only main documents flagged abandon 1 are removed, but child and relation records are
        // removed for every listed code, not only the abandoned ones.
        Query query = new Query(Criteria.where("code").in(modelCodes).and("serviceCode").is(serviceCode).and("abandon").is(1));
        mongoMultiRepositoryDecorator.delete(query, PageDesignModel.class);
        //删除子表
        Query deleteQuery = new Query(Criteria.where("mainModelId").in(modelCodes).and("serviceCode").is(serviceCode));
        mongoMultiRepositoryDecorator.remove(deleteQuery, PageDesignModelChild.class);
        Query deleteRelationQuery = new Query(Criteria.where("mainModelId").in(modelCodes).and("serviceCode").is(serviceCode));
        mongoMultiRepositoryDecorator.remove(deleteRelationQuery, PageDesignModelRelation.class);
    }

    public void deleteModel(String modelCode, String serviceCode) {
        // Removes the main document with no abandon filter, then every child record and relation
        // record that names it as mainModelId.
        Query query = new Query(Criteria.where("code").is(modelCode).and("serviceCode").is(serviceCode));
        mongoMultiRepositoryDecorator.delete(query, PageDesignModel.class);
        //删除子表
        Query deleteQuery = new Query(Criteria.where("mainModelId").is(modelCode).and("serviceCode").is(serviceCode));
        mongoMultiRepositoryDecorator.remove(deleteQuery, PageDesignModelChild.class);
        Query deleteRelationQuery = new Query(Criteria.where("mainModelId").is(modelCode).and("serviceCode").is(serviceCode));
        mongoMultiRepositoryDecorator.remove(deleteRelationQuery, PageDesignModelRelation.class);
    }

    /**
     * 判断编码是否重复
     *
     * @param code
     * @return
     */
    public boolean exists(String code, String serviceCode) {
        //先查主表
        Query query = new Query(Criteria.where("code").is(code).and("serviceCode").is(serviceCode));
        // The main document lookup has no abandon filter, so an abandoned model still counts as
        // taken.
        PageDesignModel pageDesignModel = mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
        if (!Objects.isNull(pageDesignModel)) {
            return true;
        }
        //再查子表
        Query queryChild = new Query(Criteria.where("childModelId").is(code).and("serviceCode").is(serviceCode));
        // A child table name in use under any main model of this service code also counts, so main
        // and child codes share one namespace.
        List<PageDesignModelChild> pageDesignModelChildren = mongoMultiRepositoryDecorator.find(queryChild, PageDesignModelChild.class);
        if (CollUtil.isNotEmpty(pageDesignModelChildren)) {
            return true;
        }
        return false;
    }

    /**
     * 插入主表
     *
     * @param pageDesignModel
     */
    public void insert(PageDesignModel pageDesignModel) {
        //获取模型所属应用
        Application app = applicationMongoDao.getApplication(pageDesignModel.getApplication());
        //判断是否为商用应用
        if (null != app.getCommonApp() && app.getCommonApp()) {
            //设为商用服务件,打标记
            pageDesignModel.setSource("commonApp");
        }
        // The main document is written first; child records follow, one per nested child table.
        mongoMultiRepositoryDecorator.insert(pageDesignModel);
        //插入对应的子对象
        List<String> childTables = new ArrayList<>();
        // Child records come from the model's own child tree, not from a separate argument as in
        // update.
        List<Model> childrenModel = pageDesignModel.getModel().getChildren();
        if (CollUtil.isNotEmpty(childrenModel)) {
            // Names are gathered depth-first in pre-order: children [A{A1}, B] give [A, A1, B],
            // all pointing to the same main model.
            getChildTableCodes(childrenModel, childTables);
            for (String childTable : childTables) {
                PageDesignModelChild pageDesignModelChild = new PageDesignModelChild();
                pageDesignModelChild.setChildModelId(childTable);
                pageDesignModelChild.setServiceCode(pageDesignModel.getServiceCode());
                pageDesignModelChild.setMainModelId(pageDesignModel.getCode());
                pageDesignModelChild.setApplication(pageDesignModel.getApplication());
                // relationSource is "api" for API-type models and "manual" for every other model
                // type, including a null type.
                pageDesignModelChild.setRelationSource(!StringUtils.equals(ModelTypeEnum.API.getType(), pageDesignModel.getModelType()) ? "manual" : ModelTypeEnum.API.getType());
                mongoMultiRepositoryDecorator.insert(pageDesignModelChild);
            }
        }
    }

    /**
     * Writes the document as is: no commonApp source flag and no child records.
     */
    public void insertModel(PageDesignModel pageDesignModel) {
        mongoMultiRepositoryDecorator.insert(pageDesignModel);
    }

    //根据应用返回模型数据
    public List<PageDesignModel> queryByApplication(String application, String serviceCode, boolean needBtAndDic, boolean needGroup) {
        // Matches on application alone, so abandoned models and models of every service code are
        // included.
        Query query = new Query(Criteria.where("application").is(application));
        return mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
    }

    public List<PageDesignModel> queryAssignmentByApplication(String application, String tenantId) {
        //如果是通用件则需要自己的，还有商用件的
        Query query = new Query(new Criteria().orOperator(Criteria.where("application").is(application), new Criteria().andOperator(Criteria.where("tenantId").is(tenantId), Criteria.where("source").is("commonApp"))));
        // Projection: only code, serviceCode and id are loaded, so every other property of the
        // returned objects is null.
        query.fields().include("code").include("serviceCode").include("id");
        List<PageDesignModel> pageDesignModels = mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
        return pageDesignModels;
    }

    //根据应用返回模型数据
    public List<PageDesignModel> queryByApplicationSix(String application, boolean needBtAndDic, boolean needGroup, String queryType) {
        // Two modes: "association" reads from the primary store and adds the tenant's commonApp
        // models; any other queryType reads the multi store with a branch fallback.
        List<PageDesignModel> pageDesignModels = new ArrayList<>();
        //找自己和商用的
        if ("association".equals(queryType)) {
            // The application must exist in the application collection with abandon exactly 0;
            // otherwise the result is an empty list.
            Query queryA = new Query(Criteria.where("abandon").is(0).and("code").is(application));
            Application applicationPO = mongoPrimaryRepositoryDecorator.findOne(queryA, Application.class, "application");
            if (null != applicationPO) {
                //查自己的
                Query query1 = new Query(Criteria.where("application").is(application).and("abandon").ne(1));
                List<PageDesignModel> pageDesignModel1s = mongoPrimaryRepositoryDecorator.find(query1, PageDesignModel.class);
                if (CollUtil.isNotEmpty(pageDesignModel1s)) {
                    // Own models and commonApp models are concatenated without removing
                    // duplicates, so an own model that is also commonApp can appear twice.
                    pageDesignModels.addAll(pageDesignModel1s);
                }
                //查商用的
                String tenantId = applicationPO.getTenantId();
                // The tenant is taken from the application record, so commonApp models of other
                // tenants are never included.
                Query query2 = new Query(Criteria.where("source").is("commonApp").and("tenantId").is(tenantId).and("abandon").ne(1));
                List<PageDesignModel> pageDesignModel2s = mongoPrimaryRepositoryDecorator.find(query2, PageDesignModel.class);
                if (CollUtil.isNotEmpty(pageDesignModel2s)) {
                    pageDesignModels.addAll(pageDesignModel2s);
                }
            }
        } else {
            Query query = new Query(Criteria.where("application").is(application).and("abandon").ne(1));
            pageDesignModels = mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
            // Fallback for individual applications copied from a branch: when the application has
            // no models of its own, its source application's models are read from that branch's
            // standard database.
            if (CollectionUtils.isEmpty(pageDesignModels)) {
                Application indApplication = applicationMongoDao.getApplication(application);
                if (null != indApplication && Boolean.TRUE.equals(indApplication.getIndividual()) && StringUtils.isNotBlank(indApplication.getIndividualComeFromBranch())) {
                    Query stdQuery = new Query(Criteria.where("application").is(indApplication.getSourceApplicationCode()).and("abandon").ne(1));
                    pageDesignModels = SwitchDatabaseUtils.switchBranchDatabase(indApplication.getIndividualComeFromBranch(), () -> {
                        return SwitchDatabaseUtils.switchStandardDatabase(() -> {
                            return mongoMultiRepositoryDecorator.find(stdQuery, PageDesignModel.class);
                        });
                    });
                }
            }
        }
        // An empty list, never null, is returned when nothing matched in either mode.
        if (CollectionUtils.isEmpty(pageDesignModels)) {
            return new ArrayList<>();
        }
        return pageDesignModels;
    }

    //根据应用&服务组件返回模型数据(不需要分组)
    public List<PageDesignModel> queryAllNoNeedGroup(String application, String serviceCode) {
        // serviceCode narrows the query only when it is not blank; there is no abandon condition.
        Criteria criteria = Criteria.where("application").is(application);
        if (StringUtils.isNotBlank(serviceCode)) {
            criteria.and("serviceCode").is(serviceCode);
        }
        Query query = new Query(criteria);
        List<PageDesignModel> pageDesignModels = mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
        // Returns null rather than an empty list when no document matches, so callers must check
        // for null.
        if (CollUtil.isEmpty(pageDesignModels)) {
            return null;
        }
        // Each model gets the same flatten-then-strip treatment as queryModelByCodeNoNeedGroup,
        // edited in place on the returned objects.
        for (PageDesignModel pageDesignModel : pageDesignModels) {
            Model model = pageDesignModel.getModel();
            List<ModelField> fields = model.getFields();
            List<ModelField> resultFields = new ArrayList<>();
            for (ModelField modelField : fields) {
                modelField.setSort(null);
                if (FieldTypeEnum.GROUP.getCode().equals(modelField.getType())) {
                    List<ModelField> children = modelField.getChildren();
                    if (CollUtil.isNotEmpty(children)) {
                        for (ModelField childModelField : children) {
                            resultFields.add(childModelField);
                        }
                    }
                } else {
                    resultFields.add(modelField);
                }
            }
            model.setFields(resultFields);
            List<Model> children = model.getChildren();
            dealGroup(children);
            model.getFields().removeIf(e -> StringUtils.equals(FieldTypeEnum.LOGIC.getCode(), e.getType()));
            if (!CollectionUtils.isEmpty(children)) {
                removeLogicField(children);
            }
        }
        return pageDesignModels;
    }

    //根据应用&服务组件返回模型数据(不需要分组,不包括api模型)
    public List<PageDesignModel> queryAllNoNeedGroupNoIncludeApiModel(String application, String serviceCode) {
        Criteria criteria = Criteria.where("application").is(application);
        if (StringUtils.isNotBlank(serviceCode)) {
            criteria.and("serviceCode").is(serviceCode);
        }
        // Excludes API-type models; $ne still keeps documents that have no modelType at all.
        criteria.and("modelType").ne(ModelTypeEnum.API.getType());
        Query query = new Query(criteria);
        List<PageDesignModel> pageDesignModels = mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
        if (CollUtil.isEmpty(pageDesignModels)) {
            return null;
        }
        for (PageDesignModel pageDesignModel : pageDesignModels) {
            Model model = pageDesignModel.getModel();
            List<ModelField> fields = model.getFields();
            List<ModelField> resultFields = new ArrayList<>();
            for (ModelField modelField : fields) {
                modelField.setSort(null);
                if (FieldTypeEnum.GROUP.getCode().equals(modelField.getType())) {
                    List<ModelField> children = modelField.getChildren();
                    if (CollUtil.isNotEmpty(children)) {
                        for (ModelField childModelField : children) {
                            resultFields.add(childModelField);
                        }
                    }
                } else {
                    resultFields.add(modelField);
                }
            }
            model.setFields(resultFields);
            List<Model> children = model.getChildren();
            dealGroup(children);
            model.getFields().removeIf(e -> StringUtils.equals(FieldTypeEnum.LOGIC.getCode(), e.getType()));
            if (!CollectionUtils.isEmpty(children)) {
                removeLogicField(children);
            }
        }
        return pageDesignModels;
    }

    /**
     * The main models among the service code's assignment rows, each built with its fields, relations, field groups
     * and child models from the model tables (t_model_field, t_model_relation, t_field_group), all keyed
     * "modelId-serviceCode".
     */
    private List<PageDesignModel> getPageDesignModelListByServiceCode(List<ModelAssignmentPO> modelAssignmentPOS, String serviceCode) {
        // modelIds drives the three batch queries below, all scoped to this serviceCode.
        List<String> modelIds = modelAssignmentPOS.stream().map(ModelAssignmentPO::getModelId).collect(Collectors.toList());
        Map<String, PageDesignModel> modelsMap = new HashMap<>();
        Map<String, List<ModelFieldPO>> modelFieldMap = new HashMap<>();
        for (ModelAssignmentPO modelAssignmentPO : modelAssignmentPOS) {
            // Key example: model order in service code sc1 gives "order-sc1"; the same key shape
            // is rebuilt from each field, relation and group row.
            String key = modelAssignmentPO.getModelId() + "-" + serviceCode;
            if (Boolean.TRUE.equals(modelAssignmentPO.getIsMainModel())) {
                // Only main rows get an assembled PageDesignModel, but every row gets a field
                // bucket, so a child model's fields are gathered as well.
                modelsMap.put(key, modelBeanConvertUtil.assemblePageDesignModel(modelAssignmentPO));
            }
            modelFieldMap.put(key, new ArrayList<>());
        }
        modelFieldMapper.selectList(new QueryWrapper<ModelFieldPO>().eq("service_code", serviceCode).in("model_id", modelIds))
                .forEach(e -> modelFieldMap.get(e.getModelId() + "-" + serviceCode).add(e));
        // groupingBy leaves models without relations or groups out of these maps entirely instead
        // of mapping them to empty lists.
        Map<String, List<ModelRelationPO>> relatePoMap = modelRelationMapper.selectList(new QueryWrapper<ModelRelationPO>()
                .eq("service_code", serviceCode).in("model_id", modelIds)).stream().collect(Collectors.groupingBy(e -> e.getModelId() + "-" + serviceCode));
        Map<String, List<FieldGroupPO>> groupMap = fieldGroupMapper.selectList(new QueryWrapper<FieldGroupPO>()
                .eq("service_code", serviceCode).in("model_id", modelIds)).stream().collect(Collectors.groupingBy(e -> e.getModelId() + "-" + serviceCode));
        return modelBeanConvertUtil.assemblePageDesignModel(modelsMap, modelAssignmentPOS, modelFieldMap, relatePoMap, groupMap, true, true);
    }

    /**
     * 通过应用和服务组件编码获取模型
     *
     * @param serviceCode
     * @param application
     * @return
     */
    public List<PageDesignModel> queryByApplicationAndServiceCodeFromMysql(String serviceCode, String application, boolean needBtAndDic, boolean needGroup) {
        // Reads Mongo, not MySQL: application is required, serviceCode applies only when
        // non-empty, and abandoned models are included.
        Criteria criteria = Criteria.where("application").is(application);
        if (StringUtils.isNotEmpty(serviceCode)) {
            criteria.and("serviceCode").is(serviceCode);
        }
        Query query = new Query(criteria);
        return mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
    }

    /**
     * 通过应用和服务组件编码获取模型
     *
     * @param serviceCode
     * @param application
     * @return
     */
    public List<PageDesignModel> queryByApplicationAndServiceCodeFromTables(String serviceCode, String application, String existMainId) {
        // Same as the method above, except abandoned models are excluded.
        Criteria criteria = Criteria.where("application").is(application).and("abandon").ne(1);
        if (StringUtils.isNotEmpty(serviceCode)) {
            criteria.and("serviceCode").is(serviceCode);
        }
        Query query = new Query(criteria);
        return mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
    }

    //递归收集从给定节点出发的所有子id
    public void getAllSubCodes(List<String> children, List<String> codes, String serviceCode) {
        // Appends the given ids, then loads their assignment rows and recurses into each row's
        // children: A->[B], B->[C] yields codes [A, B, C].
        codes.addAll(children);
        // One relational query per tree level and branch, scoped to the service code.
        List<ModelAssignmentPO> modelAssignmentPOS = modelAssignmentMapper.selectList(new QueryWrapper<ModelAssignmentPO>().eq("service_code", serviceCode).in("model_id", children));
        modelAssignmentPOS.forEach(e -> {
            if (CollectionUtils.isNotEmpty(e.getChildren())) {
                getAllSubCodes(e.getChildren(), codes, serviceCode);
            }
        });
    }

    public void update(PageDesignModel pageDesignModel, Map<String, String> oldCustomProperties, List<Model> childrenModel) {
        //获取模型所属应用
        Application app = applicationMongoDao.getApplication(pageDesignModel.getApplication());
        //判断是否为商用应用
        if (null != app.getCommonApp() && app.getCommonApp()) {
            //设为商用服务件,打标记
            pageDesignModel.setSource("commonApp");
        }
        // The main document is stored before the child records are rebuilt, and the previous child
        // records are read before they are removed.
        mongoMultiRepositoryDecorator.save(pageDesignModel);
        //在下面新增子表数据
        Query query = new Query(Criteria.where("mainModelId").is(pageDesignModel.getCode()).and("serviceCode").is(pageDesignModel.getServiceCode()));
        // These old child records must be read before the removal below, because updateDeleteApi
        // compares them with the new child table list.
        List<PageDesignModelChild> pageDesignModelChildren = mongoMultiRepositoryDecorator.find(query, PageDesignModelChild.class);
        if (CollUtil.isNotEmpty(pageDesignModelChildren)) {
            mongoMultiRepositoryDecorator.remove(query, PageDesignModelChild.class);
        }
        //获取子表
        List<String> childTables = new ArrayList<>();
        // Child records are rebuilt from the childrenModel argument, while the relation records
        // below walk the document's own child tree.
        if (CollUtil.isNotEmpty(childrenModel)) {
            this.getChildTableCodes(childrenModel, childTables);
            for (String childTable : childTables) {
                PageDesignModelChild pageDesignModelChild = new PageDesignModelChild();
                pageDesignModelChild.setChildModelId(childTable);
                pageDesignModelChild.setServiceCode(pageDesignModel.getServiceCode());
                pageDesignModelChild.setMainModelId(pageDesignModel.getCode());
                pageDesignModelChild.setApplication(pageDesignModel.getApplication());
                // Same relationSource rule as insert: "api" only for API-type models.
                pageDesignModelChild.setRelationSource(!StringUtils.equals(ModelTypeEnum.API.getType(), pageDesignModel.getModelType()) ? "manual" : ModelTypeEnum.API.getType());
                mongoMultiRepositoryDecorator.insert(pageDesignModelChild);
            }
        }
        // 修改完成后，更新删除api
        updateDeleteApi(pageDesignModel, pageDesignModelChildren, childTables, oldCustomProperties);

        //处理模型关联关系PageDesignModelRelation
        Query deleteRelationQuery = new Query(Criteria.where("mainModelId").is(pageDesignModel.getCode()).and("serviceCode").is(pageDesignModel.getServiceCode()));
        // Relation records for this main model are dropped and rebuilt from scratch, so relations
        // of removed fields disappear.
        mongoMultiRepositoryDecorator.remove(deleteRelationQuery, PageDesignModelRelation.class);

        List<PageDesignModelRelation> pageDesignModelRelations = new ArrayList<>();
        // Only quote-query fields produce relations; each relation points at the associated table
        // and at the join field's fieldId.
        List<ModelField> fields = pageDesignModel.getModel().getFields();
        for (ModelField modelField : fields) {
            if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(modelField.getType())) {
                PageDesignModelRelation pageDesignModelRelation = new PageDesignModelRelation();
                pageDesignModelRelation.setMainModelId(pageDesignModel.getCode());
                pageDesignModelRelation.setServiceCode(pageDesignModel.getServiceCode());
                pageDesignModelRelation.setApplication(pageDesignModel.getApplication());
                pageDesignModelRelation.setRelateModelId(modelField.getAssociatedInfo().getTableName());
                pageDesignModelRelation.setRelateFieldId(modelField.getAssociatedInfo().getJoinField().getFieldId());
                pageDesignModelRelations.add(pageDesignModelRelation);
            }
        }
        List<Model> children = pageDesignModel.getModel().getChildren();
        if (CollUtil.isNotEmpty(children)) {
            // Quote-query fields of nested child models are recorded too, all under the main
            // model's code.
            this.getChildRelationTable(pageDesignModel, children, pageDesignModelRelations);
        }
        if (CollUtil.isNotEmpty(pageDesignModelRelations)) {
            for (PageDesignModelRelation pageDesignModelRelation : pageDesignModelRelations) {
                // Relations are stored one at a time; an empty list leaves none after the removal
                // above.
                mongoMultiRepositoryDecorator.save(pageDesignModelRelation);
            }
        }

    }

    /**
     * 更新修改时，更新删除api
     *
     * @param pageDesignMainModel
     * @param pageDesignModelChildren
     * @param childTables
     * @param oldCustomProperties
     */
    private void updateDeleteApi(PageDesignModel pageDesignMainModel, List<PageDesignModelChild> pageDesignModelChildren, List<String> childTables, Map<String, String> oldCustomProperties) {
        // 主模型中的customProperties发生变化，更新删除api
        updateDeleteApiByMainModel(pageDesignMainModel, oldCustomProperties);
        // 子模型中删除的表，添加删除api记录
        updateDeleteApiByDeleteChildrenModel(pageDesignMainModel, pageDesignModelChildren, childTables);
        // 如果模型中不存在状态字段，添加作废和有效api，如果存在，则不添加，如果之前有，则删除
        updateDeleteApiByManageStatus(pageDesignMainModel);
    }

    /**
     * 主模型中的customProperties发生变化，更新删除api
     *
     * @param pageDesignMainModel
     * @param oldCustomProperties
     */
    private void updateDeleteApiByMainModel(PageDesignModel pageDesignMainModel, Map<String, String> oldCustomProperties) {
        // The side flag is "ok" when customProperties holds a non-null targetProd and ""
        // otherwise, including when the map is null or empty.
        Map<String, String> customProperties = pageDesignMainModel.getModel().getCustomProperties();
        String newTargetProd = "";
        if (MapUtils.isNotEmpty(customProperties)) {
            newTargetProd = null == customProperties.get("targetProd") ? "" : "ok";
        }
        String oldTargetProd = "";
        if (MapUtils.isNotEmpty(oldCustomProperties)) {
            oldTargetProd = null == oldCustomProperties.get("targetProd") ? "" : "ok";
        }
        // Acts only when the flag flips: old {} and new {targetProd: x} give "" and "ok".
        if (!oldTargetProd.equals(newTargetProd)) {
            // Pending delete records named for the current side are withdrawn first, for the main
            // model and the GETLIST API of every child.
            for (OperationEnum operationEnum : OperationEnum.getOperationEnumList(true)) {
                removeDeleteApiByOperation(pageDesignMainModel, pageDesignMainModel.getModel().getName(), operationEnum);
            }
            if (CollUtil.isNotEmpty(pageDesignMainModel.getModel().getChildren())) {
                removeDeleteApiByMainModelChildren(pageDesignMainModel, pageDesignMainModel.getModel().getChildren());
            }
            // Then, with isReversal true, names built for the previous side are looked up and any
            // published ones are moved into delete records.
            for (OperationEnum operationEnum : OperationEnum.getOperationEnumList(true)) {
                addDeleteApiByOperation(pageDesignMainModel, pageDesignMainModel.getModel().getName(), operationEnum, true);
            }
            if (CollUtil.isNotEmpty(pageDesignMainModel.getModel().getChildren())) {
                addDeleteApiByMainModelChildren(pageDesignMainModel, pageDesignMainModel.getModel().getChildren());
            }
        }
    }

    /**
     * 主模型变更后，递归删除子模型中的Delete api
     *
     * @param pageDesignMainModel
     * @param children
     */
    private void removeDeleteApiByMainModelChildren(PageDesignModel pageDesignMainModel, List<Model> children) {
        // Only the GETLIST operation is handled for child models, at every depth of the tree.
        for (Model model : children) {
            removeDeleteApiByOperation(pageDesignMainModel, model.getName(), OperationEnum.GETLIST);
            if (CollUtil.isNotEmpty(model.getChildren())) {
                removeDeleteApiByMainModelChildren(pageDesignMainModel, model.getChildren());
            }
        }
    }

    /**
     * 主模型变更后，递归添加子模型中的Delete api
     *
     * @param pageDesignMainModel
     * @param children
     */
    private void addDeleteApiByMainModelChildren(PageDesignModel pageDesignMainModel, List<Model> children) {
        // Mirrors the removal above with isReversal true, so the names looked up are those of the
        // side the model has just left.
        for (Model model : children) {
            addDeleteApiByOperation(pageDesignMainModel, model.getName(), OperationEnum.GETLIST, true);
            if (CollUtil.isNotEmpty(model.getChildren())) {
                addDeleteApiByMainModelChildren(pageDesignMainModel, model.getChildren());
            }
        }
    }

    /**
     * 子模型中删除的表，添加删除api记录
     *
     * @param pageDesignMainModel
     * @param pageDesignModelChildren
     * @param childTables
     */
    private void updateDeleteApiByDeleteChildrenModel(PageDesignModel pageDesignMainModel, List<PageDesignModelChild> pageDesignModelChildren, List<String> childTables) {
        if (CollUtil.isNotEmpty(pageDesignModelChildren)) {
            // Child tables present before but missing now: old [A, B] and new [B, C] give A, whose
            // GETLIST API is retired.
            List<PageDesignModelChild> deleteChildrenModels = pageDesignModelChildren.stream().filter(obj1 -> childTables.stream().noneMatch(obj2 -> obj1.getChildModelId().equals(obj2))).collect(Collectors.toList());
            if (CollUtil.isNotEmpty(deleteChildrenModels)) {
                for (PageDesignModelChild deleteChildrenModel : deleteChildrenModels) {
                    // 是否需要判断在删除里面是否已经存在，如果不存在，再添加，对这种情况需要再看看。
                    addDeleteApiByOperation(pageDesignMainModel, deleteChildrenModel.getChildModelId(), OperationEnum.GETLIST, false);
                }
            }
        }

        // 保存时，提示先删除，之后再保存，如果之前删，在修改保存后，childTables里面又有时，删除里面将其丢弃
        if (CollUtil.isNotEmpty(childTables)) {
            // Child tables new in this save, C in the same example, have any pending delete record
            // withdrawn, so a re-added table keeps its API.
            List<String> deleteChildrenModels = childTables.stream().filter(obj1 -> pageDesignModelChildren.stream().noneMatch(obj2 -> obj1.equals(obj2.getChildModelId()))).collect(Collectors.toList());
            if (CollUtil.isNotEmpty(deleteChildrenModels)) {
                for (String deleteChildrenModel : deleteChildrenModels) {
                    removeDeleteApiByOperation(pageDesignMainModel, deleteChildrenModel, OperationEnum.GETLIST);
                }
            }
        }
    }

    /**
     * 起用和作废状态下的manage_status不需要创建作废和有效操作，则添加
     *
     * @param pageDesignMainModel
     */
    private void updateDeleteApiByManageStatus(PageDesignModel pageDesignMainModel) {
        // Looks only at top-level fields for a fieldId of manage_status; fields of child models
        // are not checked.
        boolean isManageStatus = pageDesignMainModel.getModel().getFields().stream().anyMatch(x -> ("manage_status").equals(x.getFieldId()));
        if (!isManageStatus) {
            // Without a manage_status field the VALID and INVALID APIs are retired; with one,
            // their pending delete records are withdrawn.
            addDeleteApiByOperation(pageDesignMainModel, pageDesignMainModel.getModel().getName(), OperationEnum.VALID, false);
            addDeleteApiByOperation(pageDesignMainModel, pageDesignMainModel.getModel().getName(), OperationEnum.INVALID, false);
        } else {
            removeDeleteApiByOperation(pageDesignMainModel, pageDesignMainModel.getModel().getName(), OperationEnum.VALID);
            removeDeleteApiByOperation(pageDesignMainModel, pageDesignMainModel.getModel().getName(), OperationEnum.INVALID);
        }
    }

    /**
     * - isPublish状态下，并且对应的api存在，则添加到删除记录表中
     *
     * @param pageDesignMainModel
     * @param operation
     */
    private void addDeleteApiByOperation(PageDesignModel pageDesignMainModel, String tableId, OperationEnum operation, Boolean isReversal) {
        // Side flag derived the same way as in updateDeleteApiByMainModel: "ok" when targetProd
        // has a non-null value, "" otherwise.
        Map<String, String> customProperties = pageDesignMainModel.getModel().getCustomProperties();
        String targetProd = "";
        String scriptId = null;
        if (MapUtils.isNotEmpty(customProperties)) {
            targetProd = null == customProperties.get("targetProd") ? "" : "ok";
        }

        // The script id, when present under generateApiScriptId in extProperties, becomes part of
        // the generated serviceName.
        if(MapUtils.isNotEmpty(pageDesignMainModel.getExtProperties())) {
            scriptId = (String) pageDesignMainModel.getExtProperties().get("generateApiScriptId");
         }

        String serviceName;
        Model model = pageDesignMainModel.getModel();
        // isReversal false names the API for the current side; true names it for the other side:
        // blank targetProd gives null or "ok", a set targetProd gives "ok" or null.
        if (StringUtils.isBlank(targetProd)) {
            // 产品侧
            serviceName = actionMetaDataUtils.generateActionIdOrServiceName(new ActionIdAutoGenerationDto(pageDesignMainModel.getServiceCode(), tableId, operation, "serviceName", null, !isReversal ? null : "ok", scriptId),model);
        } else {
            // 生产侧
            serviceName = actionMetaDataUtils.generateActionIdOrServiceName(new ActionIdAutoGenerationDto(pageDesignMainModel.getServiceCode(), tableId, operation, "serviceName", null, !isReversal ? "ok" : null, scriptId),model);
        }
        // The action metadata is looked up by serviceName in the actionMetadata collection; if
        // none exists nothing is recorded.
        ActionMetaData actionMetaData = mongoMultiRepositoryDecorator.findOne(new Query(Criteria.where("serviceName").is(serviceName)), "actionMetadata", ActionMetaData.class);
        if (null != actionMetaData) {
            // 已发布过
            mongoMultiRepositoryDecorator.remove(new Query(Criteria.where("serviceName").is(serviceName)), ActionMetaData.class);
            if (null != pageDesignMainModel.getModel().getIsPublished() && pageDesignMainModel.getModel().getIsPublished()) {
                // An existing active record, isDeleteFlag false, for this name prevents a second
                // one from being inserted.
                DeleteApiMetaDataInfo deleteApiMetaDataInfo = mongoMultiRepositoryDecorator.findOne(new Query(Criteria.where("apiName").is(serviceName)
                        .and("isDeleteFlag").is(false)), "deleteApiMetaDataInfo", DeleteApiMetaDataInfo.class);
                if (null == deleteApiMetaDataInfo) {
                    // TODO 上面的信息目前确定不了，回头再看要不要重新组织
                    DeleteApiMetaDataInfo dataInfo = new DeleteApiMetaDataInfo().setApiName(serviceName).setApiVersion(actionMetaData.getServiceVersion())
                            .setTenantId(actionMetaData.getTenantId()).setAppCode(pageDesignMainModel.getApplication())
                            .setServiceCode(pageDesignMainModel.getServiceCode()).setPageDesignModelCode(pageDesignMainModel.getCode());
                    mongoMultiRepositoryDecorator.insert(dataInfo);
                }
            }
        }
    }

    /**
     * 移除删除记录表中的api记录
     *
     * @param pageDesignMainModel
     * @param operation
     */
    private void removeDeleteApiByOperation(PageDesignModel pageDesignMainModel, String tableId, OperationEnum operation) {
        String serviceName;
        Model model = pageDesignMainModel.getModel();
        Map<String, String> customProperties = model.getCustomProperties();
        String targetProd = "";
        String scriptId = null;
        if (MapUtils.isNotEmpty(customProperties)) {
            targetProd = null == customProperties.get("targetProd") ? "" : "ok";
        }
        if(MapUtils.isNotEmpty(pageDesignMainModel.getExtProperties())) {
            scriptId = (String) pageDesignMainModel.getExtProperties().get("generateApiScriptId");
        }
        // Only the current side's name is built here, matching addDeleteApiByOperation with
        // isReversal false.
        if (StringUtils.isBlank(targetProd)) {
            // 产品侧
            serviceName = actionMetaDataUtils.generateActionIdOrServiceName(new ActionIdAutoGenerationDto(pageDesignMainModel.getServiceCode(), tableId, operation, "serviceName", null, null, scriptId),model);
        } else {
            // 生产侧
            serviceName = actionMetaDataUtils.generateActionIdOrServiceName(new ActionIdAutoGenerationDto(pageDesignMainModel.getServiceCode(), tableId, operation, "serviceName", null, "ok", scriptId),model);
        }
        // Only active records, isDeleteFlag false, are removed; records already marked deleted
        // stay.
        mongoMultiRepositoryDecorator.remove(new Query(Criteria.where("apiName").is(serviceName)
                .and("isDeleteFlag").is(false)), DeleteApiMetaDataInfo.class);
    }

    /**
     * 递归获取子表的关联关系数据
     *
     * @param pageDesignMainModel
     * @param models
     * @param pageDesignModelRelations
     */
    private void getChildRelationTable(PageDesignModel pageDesignMainModel, List<Model> models, List<PageDesignModelRelation> pageDesignModelRelations) {
        for (Model model : models) {
            List<ModelField> fields = model.getFields();
            for (ModelField modelField : fields) {
                if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(modelField.getType())) {
                    modelField.getAssociatedInfo().getTableName();
                    PageDesignModelRelation pageDesignModelRelation = new PageDesignModelRelation();
                    // The relation is filed under the main model's code, not the child model's
                    // name, so relations from nested children are found by the main model.
                    pageDesignModelRelation.setMainModelId(pageDesignMainModel.getCode());
                    pageDesignModelRelation.setServiceCode(pageDesignMainModel.getServiceCode());
                    pageDesignModelRelation.setApplication(pageDesignMainModel.getApplication());
                    pageDesignModelRelation.setRelateModelId(modelField.getAssociatedInfo().getTableName());
                    pageDesignModelRelation.setRelateFieldId(modelField.getAssociatedInfo().getJoinField().getFieldId());
                    pageDesignModelRelations.add(pageDesignModelRelation);
                }
            }
            // Recursion is depth-first, appending to the caller's shared list.
            if (CollUtil.isNotEmpty(model.getChildren())) {
                this.getChildRelationTable(pageDesignMainModel, model.getChildren(), pageDesignModelRelations);
            }
        }
    }

    /**
     * 查询表联系
     *
     * @param modelId
     * @param joinModelId
     * @param serviceCode
     * @return
     */
    public List<ModelRelationPO> queryModelRelation(String modelId, String joinModelId, String serviceCode) {
        List<ModelRelationPO> modelRelationPOs = new ArrayList<>();
        //寻找关联关系
        PageDesignModel pageDesignModel = this.queryModelByCodePartMode(modelId, serviceCode, false, false);
        Model model = pageDesignModel.getModel();
        List<ModelField> fields = model.getFields();
        for (ModelField modelField : fields) {
            String type = modelField.getType();
            if (type.equals(FieldTypeEnum.QUOTE_QUERY.getCode())) {
                AssociatedInfo associatedInfo = modelField.getAssociatedInfo();
                String tableName = associatedInfo.getTableName();
                // Example: field cust_ref quoting table customer with join field id gives
                // {modelId, cust_ref, customer, id} when joinModelId is customer.
                if (tableName.equals(joinModelId)) {
                    ModelField joinField = associatedInfo.getJoinField();
                    ModelRelationPO modelRelationPO = new ModelRelationPO();
                    modelRelationPO.setModelId(modelId);
                    modelRelationPO.setFieldId(modelField.getFieldId());
                    modelRelationPO.setJoinModelId(tableName);
                    modelRelationPO.setJoinFieldId(joinField.getFieldId());
                    modelRelationPOs.add(modelRelationPO);
                }
            }
        }
        return modelRelationPOs;
    }

    public List<ModelRelationPO> queryModelRelationByQuoteGroup(String modelId, String group, String serviceCode, String relateTableName) {
        List<ModelRelationPO> modelRelationPOs = new ArrayList<>();
        //寻找关联关系
        Query query = new Query(Criteria.where("code").is(modelId).and("serviceCode").is(serviceCode));
        PageDesignModel pageDesignModel = mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
        Model model = pageDesignModel.getModel();
        List<ModelField> fields = model.getFields();
        for (ModelField modelField : fields) {
            String type = modelField.getType();
            if (type.equals(FieldTypeEnum.QUOTE_QUERY.getCode())) {
                AssociatedInfo associatedInfo = modelField.getAssociatedInfo();
                String quoteGroup = modelField.getQuoteGroup();
                // A quoteGroup ending in "group-" is completed with the field's own id: "group-"
                // with field cust_id becomes "group-cust_id".
                if (StringUtils.isNotBlank(quoteGroup) && quoteGroup.endsWith("group-")) {
                    quoteGroup = quoteGroup + modelField.getFieldId();
                }
                // A group match wins; otherwise the field can still match by its associated table
                // through relateTableName.
                if (quoteGroup != null && quoteGroup.equals(group)) {
                    ModelField joinField = associatedInfo.getJoinField();
                    String tableName = associatedInfo.getTableName();
                    ModelRelationPO modelRelationPO = new ModelRelationPO();
                    modelRelationPO.setModelId(modelId);
                    modelRelationPO.setFieldId(modelField.getFieldId());
                    modelRelationPO.setJoinModelId(tableName);
                    modelRelationPO.setJoinFieldId(joinField.getFieldId());
                    modelRelationPOs.add(modelRelationPO);
                } else {
                    // The table fallback applies only when relateTableName is not blank.
                    if (StringUtils.isNotBlank(relateTableName) && relateTableName.equals(associatedInfo.getTableName())) {
                        ModelField joinField = associatedInfo.getJoinField();
                        String tableName = associatedInfo.getTableName();
                        ModelRelationPO modelRelationPO = new ModelRelationPO();
                        modelRelationPO.setModelId(modelId);
                        modelRelationPO.setFieldId(modelField.getFieldId());
                        modelRelationPO.setJoinModelId(tableName);
                        modelRelationPO.setJoinFieldId(joinField.getFieldId());
                        modelRelationPOs.add(modelRelationPO);
                    }

                }
            }
        }
        return modelRelationPOs;
    }

    /**
     * key is the referenced table; main is the model whose fields are scanned, read directly with
     * no abandon condition.
     */
    public List<ModelRelationPO> queryModelRelations(String key, String main, String serviceCode) {
        List<ModelRelationPO> modelRelationPOs = new ArrayList<>();
        //寻找关联关系
        Query query = new Query(Criteria.where("code").is(main).and("serviceCode").is(serviceCode));
        PageDesignModel pageDesignModel = mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
        Model model = pageDesignModel.getModel();
        List<ModelField> fields = model.getFields();
        for (ModelField modelField : fields) {
            String type = modelField.getType();
            if (type.equals(FieldTypeEnum.QUOTE_QUERY.getCode()) || type.equals(FieldTypeEnum.COLLECTION.getCode())) {
                AssociatedInfo associatedInfo = modelField.getAssociatedInfo();
                // Fields without associatedInfo are skipped instead of failing.
                if (Objects.nonNull(associatedInfo)) {
                    String tableName = associatedInfo.getTableName();
                    if (tableName.equals(key)) {
                        if (type.equals(FieldTypeEnum.QUOTE_QUERY.getCode())) {
                            ModelRelationPO modelRelationPO = new ModelRelationPO();
                            // A quote-query match yields only the referencing field id.
                            modelRelationPO.setFieldId(modelField.getFieldId());
                            modelRelationPOs.add(modelRelationPO);
                        } else if (type.equals(FieldTypeEnum.COLLECTION.getCode())) {
                            ModelRelationPO modelRelationPO = new ModelRelationPO();
                            modelRelationPO.setModelId(tableName);
                            // A collection match points back to the table with a field named after
                            // main: main order gives order_id.
                            modelRelationPO.setFieldId(main+"_id");
                            modelRelationPOs.add(modelRelationPO);
                        }
                    }
                }
            }
        }
        return modelRelationPOs;
    }

    public List<PageDesignModel> queryModelAssignmentPOsByAppCode(String application) {
        // Excludes abandoned models and those whose modelType is the literal "api".
        Query query = new Query(Criteria.where("application").is(application).and("abandon").ne(1).and("modelType").ne("api"));
        return mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
    }

    public List<ModelRelationPO> queryRelateModels(List<String> modelIds, String serviceCode) {
        return null;
    }


    public List<PageDesignModel> getModelsByAppsAndServiceCode(GetModelsByAppsAndServiceCodeRequest request) {
        Criteria criteria = Criteria.where("application").is(request.getApplication()).and("abandon").ne(1);
        criteria.and("modelType").ne("api");
        // Only a null serviceCode skips the filter; an empty string is still matched literally.
        if (request.getServiceCode() != null) {
            criteria = criteria.and("serviceCode").is(request.getServiceCode());
        }
        Query query = new Query(criteria);
        List<PageDesignModel> pageDesignModels = mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
        return pageDesignModels;
    }

    public PageDesignModel queryByBizCode(String bizCode) {
        // First match only, with no abandon condition.
        Query query = new Query(Criteria.where("relateBusinessCode").is(bizCode));
        return mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
    }

    public PageDesignModel queryModelByCodeMigrate(String modelId, String serviceCode) {
        //获取对象
        QueryWrapper<ModelAssignmentPO> queryWrapper = new QueryWrapper<>();
        // The root is taken from the relational assignment table; null when no row exists.
        queryWrapper.eq("model_id", modelId).eq("service_code", serviceCode);
        ModelAssignmentPO modelAssignmentPO = modelAssignmentMapper.selectOne(queryWrapper);
        if (Objects.isNull(modelAssignmentPO)) {
            return null;
        }
        List<String> codes = new ArrayList<>();
        // codes holds the root followed by all its descendants gathered by getAllSubCodes.
        codes.add(modelAssignmentPO.getModelId());
        List<String> children = modelAssignmentPO.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            getAllSubCodes(children, codes, serviceCode);
        }
        // The assignment rows for the whole tree are then loaded in one query and assembled
        // together.
        List<ModelAssignmentPO> modelAssignmentPOs = modelAssignmentMapper.selectList(new QueryWrapper<ModelAssignmentPO>().eq("service_code", serviceCode).in("model_id", codes));
        List<PageDesignModel> pageDesignModelList = getPageDesignModelListByServiceCode(modelAssignmentPOs, serviceCode);
        if (CollectionUtils.isEmpty(pageDesignModelList)) {
            return null;
        }
        // Takes the first model the assembler returns; the others are dropped.
        PageDesignModel pageDesignModel = pageDesignModelList.get(0);
        return pageDesignModel;
    }

    /**
     * Pre-order and depth-first, so a parent's name precedes its descendants'.
     */
    private void getChildTableCodes(List<Model> childrenModel, List<String> childTables) {
        for (Model model : childrenModel) {
            childTables.add(model.getName());
            if (CollUtil.isNotEmpty(model.getChildren())) {
                this.getChildTableCodes(model.getChildren(), childTables);
            }
        }
    }


    public List<PageDesignModelChild> queryChildrenMainTables(List<String> childModelCode, String serviceCode) {
        // Finds which main models own the given child tables within one service code.
        Query query = new Query(Criteria.where("childModelId").in(childModelCode).and("serviceCode").is(serviceCode));
        return mongoMultiRepositoryDecorator.find(query, PageDesignModelChild.class);
    }

    /**
     * 查询关联关系
     *
     * @param relatedModelId
     * @param serviceCode
     * @return
     */
    public List<PageDesignModelRelation> queryRelationTables(String relatedModelId, String serviceCode) {

        // Reverse lookup: the relation records of every model that quotes relatedModelId.
        Query query = new Query(Criteria.where("relateModelId").is(relatedModelId).and("serviceCode").is(serviceCode));
        return mongoMultiRepositoryDecorator.find(query, PageDesignModelRelation.class);
    }

    /**
     * 查询关联关系
     *
     * @param relatedModelIds
     * @param serviceCode
     * @return
     */
    public List<PageDesignModelRelation> queryAllRelationTables(List<String> relatedModelIds, String serviceCode) {
        Query query = new Query(Criteria.where("relateModelId").in(relatedModelIds).and("serviceCode").is(serviceCode));
        return mongoMultiRepositoryDecorator.find(query, PageDesignModelRelation.class);
    }

    /**
     * 查询关联关系
     *
     * @param relatedModelId
     * @param serviceCode
     * @param fieldIds
     * @return
     */
    public List<PageDesignModelRelation> queryAllRelationFieldTables(String relatedModelId, String serviceCode, List<String> fieldIds) {
        // Narrows the reverse lookup to relations pointing at the listed fields of the related
        // model.
        Query query = new Query(Criteria.where("relateModelId").is(relatedModelId).and("serviceCode").is(serviceCode).and("relateFieldId").in(fieldIds));
        return mongoMultiRepositoryDecorator.find(query, PageDesignModelRelation.class);
    }

    /**
     * 更新关联API配置
     * @param bindApiList
     * @param code
     * @param serviceCode
     */
    public void updateBindApiList(List<RelevanceApiInfo> bindApiList, String code, String serviceCode) {
        Query query = new Query(Criteria.where("code").is(code).and("serviceCode").is(serviceCode));
        Update update = new Update();
        // Only model.bindApiListConfig is replaced, leaving the rest of the document untouched,
        // and only in the first matching document.
        update.set("model.bindApiListConfig", bindApiList);
        mongoMultiRepositoryDecorator.updateFirst(query, update, PageDesignModel.class);
    }

    public List<PageDesignModel> queryModifyListByDate(String application, String serviceCode, Date beginTime, Date endTime) {
        // Both bounds are inclusive; application and serviceCode narrow the range only when
        // non-empty.
        Criteria criteria = new Criteria().andOperator(Criteria.where("editDate").gte(beginTime), Criteria.where("editDate").lte(endTime));
        if (StringUtils.isNotEmpty(application)) {
            criteria.and("application").is(application);
        }
        if (StringUtils.isNotEmpty(serviceCode)) {
            criteria.and("serviceCode").is(serviceCode);
        }
        Query query = new Query(criteria);
        return mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
    }

    public List<PageDesignModel> queryModelByApplication(String application) {
        // Every non-abandoned model of the application, across all service codes.
        Query query = new Query(Criteria.where("application").is(application).and("abandon").ne(1));
        return mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
    }

    /**
     * 根据应用号和业务编码查询业务模型
     * @param application
     * @param businessCode
     * @return
     */
    public List<PageDesignModel> queryModelByApplicationBusinessCode(String application, String businessCode) {
        // Same as above, narrowed to one related business code.
        Query query = new Query(Criteria.where("application").is(application).and("relateBusinessCode").is(businessCode).and("abandon").ne(1));
        return mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
    }

    /**
     * 通过应用查询模型
     * @param applicationCodes
     * @param abandon
     * @return
     */
    public List<PageDesignModel> devBranchSelectByApplicationCodesAndAbandon(List<String> applicationCodes,Integer abandon) {
        // Excludes documents whose abandon equals the given value, read from the primary store.
        Query query1 = new Query(Criteria.where("application").in(applicationCodes).
                and("abandon").ne(abandon));
        // Sorting by _id ascending gives a stable order across repeated calls.
        query1.with(Sort.by(Sort.Direction.ASC,"_id"));
        return mongoPrimaryRepositoryDecorator.find(query1, PageDesignModel.class);
    }

    /**
     * 通过应用查询模型
     * @param applicationCodes
     * @param abandon
     * @return
     */
    public List<PageDesignModel> selectByApplicationCodesAndAbandon(List<String> applicationCodes,Integer abandon) {
        // Same query and order as the primary-store variant above, run against the multi store.
        Query query1 = new Query(Criteria.where("application").in(applicationCodes).
                and("abandon").ne(abandon));
        query1.with(Sort.by(Sort.Direction.ASC,"_id"));
        return mongoMultiRepositoryDecorator.find(query1, PageDesignModel.class);
    }

    /**
     * 查询创建api为true，但是bindApiListConfig为null或bindApiListConfig.length为0的数据
     * @return
     */
    public List<PageDesignModel> queryModelByApiConfigIsNull() {
        Criteria needCreateApi = Criteria.where("needCreateApi").is(true);
        // needCreateApi must be true and bindApiListConfig either null or missing, both of which
        // isNull matches, or an empty array.
        needCreateApi.orOperator(Criteria.where("model.bindApiListConfig").isNull(), Criteria.where("model.bindApiListConfig").size(0));
        Query query = new Query(needCreateApi);
        // Projection: only code and serviceCode are loaded.
        query.fields().include("code").include("serviceCode");
        return mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
    }

    public void save(PageDesignModel pageDesignModel) {
        // Stores the document as given, with no source flag and no side records.
        mongoMultiRepositoryDecorator.save(pageDesignModel);
    }

    public List<PageDesignModel> queryByTenantId(String tenantId) {
        // Projection: only code, serviceCode and application are loaded, for non-abandoned models
        // of the tenant.
        Query query = new Query(Criteria.where("tenantId").is(tenantId).and("abandon").ne(1));
        query.fields().include("code").include("serviceCode").include("application");
        return mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
    }

    public PageDesignModel queryByCodeAndServiceCodeAndApplication(String application, String serviceCode, String code) {
        // Exact match on application, serviceCode and code, excluding abandoned models.
        Query query = new Query(Criteria.where("application").is(application).and("serviceCode").is(serviceCode).and("code").is(code).and("abandon").ne(1));
        return mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
    }

    /**
     * Same store call as save; neither touches child or relation records.
     */
    public void updateModel(PageDesignModel pageDesignModel) {
        mongoMultiRepositoryDecorator.save(pageDesignModel);
    }

    public PageDesignModel queryByCodeAndServiceCode(String code, String serviceCode) {
        // No abandon condition, so abandoned models are returned too.
        Query query = new Query(Criteria.where("code").is(code).and("serviceCode").is(serviceCode));
        return mongoMultiRepositoryDecorator.findOne(query, PageDesignModel.class);
    }

	public void delete(PageDesignModel pageDesignModel) {
        // Removes only the main document; unlike deleteModel, its child and relation records stay.
        mongoMultiRepositoryDecorator.delete(pageDesignModel);
	}

    public List<PageDesignModel> findByBusinessCodes(List<String> businessCodes) {
        // Non-abandoned models whose related business code is in the list; an empty list matches
        // nothing.
        Criteria criteria = Criteria.where("relateBusinessCode").in(businessCodes).and("abandon").ne(1);
        Query query = new Query(criteria);
        return mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
    }

    public List<PageDesignModel> findByBusinessCode(String businessCode) {
        // Single-code form of the query above, returning every match instead of the first.
        Criteria criteria = Criteria.where("relateBusinessCode").is(businessCode).and("abandon").ne(1);
        Query query = new Query(criteria);
        return mongoMultiRepositoryDecorator.find(query, PageDesignModel.class);
    }
}
