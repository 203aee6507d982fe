/*
 * Converts between the page-design model objects (PageDesignModel, Model, ModelField) and the
 * stored records for assignments, fields, relations and field groups. In the read direction, the
 * list overload of assemblePageDesignModel fills headers built by the single-argument overload
 * with a Model from generateModel. generateModel sorts the model's field records, converts them
 * through modelFieldPoToModelField, optionally nests fields under group pseudo-fields, and
 * recurses into child models. In the write direction, assembleModelRelationPOAndModelFieldPO and
 * generateFieldGroupPOs append records to lists the caller supplies. All lookup maps share the key
 * format modelId + "-" + serviceCode.
 */
package com.drarenor.athena.dao.mongodao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.mysql.domain.datastandard.BusinessTypeManagePO;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.mysql.domain.model.FieldGroupPO;
import com.drarenor.athena.mysql.domain.model.ModelAssignmentPO;
import com.drarenor.athena.mysql.domain.model.ModelFieldPO;
import com.drarenor.athena.mysql.domain.model.ModelRelationPO;
import com.drarenor.athena.mysql.repository.BusinessTypeManageMapper;
import com.drarenor.athena.mysql.repository.StandardDictionaryMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ModelBeanConvertUtil {

    /**
     * Used only by modelFieldPoToModelField to batch-load dictionaries by id, so that enumValue
     * and dictionaryContent can be filled in.
     */
    @Autowired
    private StandardDictionaryMapper standardDictionaryMapper;

    /**
     * Used only by modelFieldPoToModelField to batch-load business types by id, so that
     * businessCode can be filled in.
     */
    @Autowired
    private BusinessTypeManageMapper businessTypeManageMapper;

    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    /**
     * Flattens one level of fields into the two caller-owned lists, appending rather than
     * replacing them. code becomes modelId and main_id becomes relateAssignmentId on every record
     * written. Children of group fields are not visited here, because the group itself is skipped.
     */
    private void assembleModelRelationPOAndModelFieldPO(Long main_id, List<ModelField> fields, String parentId, String code, List<ModelRelationPO> modelRelationPOs, List<ModelFieldPO> modelFieldPOs, String serviceCode) {
        for (ModelField modelField : fields) {
            // Group pseudo-fields produce neither a field row nor a relation row;
            // generateFieldGroupPOs stores them separately.
            if(StringUtils.equals(modelField.getType(), FieldTypeEnum.GROUP.getCode())){
                continue;
            }
            ModelRelationPO modelRelationPO = new ModelRelationPO();

            // A relation row is written only when associatedInfo exists and has a table name, a
            // join field or a non-empty associated-field list. An associatedInfo with all three
            // empty yields only the field row.
            if (Objects.nonNull(modelField.getAssociatedInfo()) && (StringUtils.isNotEmpty(modelField.getAssociatedInfo().getTableName()) || Objects.nonNull(modelField.getAssociatedInfo().getJoinField()) || CollectionUtils.isNotEmpty(modelField.getAssociatedInfo().getAssociatedFields()))) {
                modelRelationPO.setModelId(code);
                modelRelationPO.setRelateAssignmentId(main_id);
                modelRelationPO.setServiceCode(serviceCode);
                modelRelationPO.setFieldId(modelField.getFieldId());
                modelRelationPO.setJoinModelId(modelField.getAssociatedInfo().getTableName());
                modelRelationPO.setAssociatedInfo(modelField.getAssociatedInfo());
                modelRelationPO.setQuoteGroup(modelField.getQuoteGroup());
                // joinFieldId stays unset for a relation defined without a join field, for example
                // one given only by tableName.
                if(Objects.nonNull(modelField.getAssociatedInfo().getJoinField())){
                    modelRelationPO.setJoinFieldId(modelField.getAssociatedInfo().getJoinField().getFieldId());
                }
                modelRelationPOs.add(modelRelationPO);
            }


            // Every non-group field gets a field row, whether or not a relation row was added
            // above.
            ModelFieldPO modelFieldPO = new ModelFieldPO();
            modelFieldPO.setFieldId(modelField.getFieldId());
            modelFieldPO.setModelId(code);
            modelFieldPO.setRelateAssignmentId(main_id);
            modelFieldPO.setServiceCode(serviceCode);
            modelFieldPO.setFieldName(modelField.getFieldName());
            modelFieldPO.setFieldType(modelField.getFieldType());
            modelFieldPO.setType(modelField.getType());
            modelFieldPO.setSize(modelField.getSize());
            modelFieldPO.setScale(modelField.getScale());
            modelFieldPO.setIsSystem(modelField.getIsSystem());
            modelFieldPO.setSort(modelField.getSort());
            modelFieldPO.setGroupName(modelField.getGroupName());
            // An empty or null parentId leaves parentModelId unset.
            if (StringUtils.isNotEmpty(parentId)) {
                modelFieldPO.setParentModelId(parentId);
            }
            // The four flags are set only when the source is true; false or null leaves the new
            // record's own default in place.
            if (Objects.nonNull(modelField.getNotNull()) && modelField.getNotNull()) {
                modelFieldPO.setNotNullFlag(true);
            }
            if (Objects.nonNull(modelField.getUnique()) && modelField.getUnique()) {
                modelFieldPO.setUnique(true);
            }
            if (Objects.nonNull(modelField.getIsPk()) && modelField.getIsPk()) {
                modelFieldPO.setPkFlag(true);
            }
            if (Objects.nonNull(modelField.getAutoIncrement()) && modelField.getAutoIncrement()) {
                modelFieldPO.setAutoIncrement(true);
            }
            modelFieldPO.setEnumValue(modelField.getEnumValue());
            modelFieldPO.setDefaultValue(modelField.getDefaultValue());
            // lang is copied into a JSONObject by serialising it to a JSON string and parsing it
            // back.
            modelFieldPO.setLang(JSONObject.parseObject(JSON.toJSONString(modelField.getLang()), JSONObject.class));
            modelFieldPO.setBusinessTypeId(modelField.getBusinessTypeId());
            modelFieldPO.setDictionaryId(modelField.getDictionaryId());
            modelFieldPO.setWordDictionaryId(modelField.getWordDictionaryId());

            modelFieldPOs.add(modelFieldPO);
        }
    }

    /**
     * Rebuilds ModelFields in input order. When needBtAndDic is true, it collects every non-null
     * businessTypeId and dictionaryId and loads each set with one IN query, so the database is
     * queried at most twice per call rather than once per field. When it is false, businessTypeId,
     * dictionaryId, businessCode, enumValue and dictionaryContent are all left unset.
     */
    public List<ModelField> modelFieldPoToModelField(List<ModelFieldPO> modelFieldPos, List<ModelRelationPO> relatePos, boolean needBtAndDic) {
        long start = System.currentTimeMillis();
        List<Long> businessTypeIds = new ArrayList<>();
        List<Long> dictionaryId = new ArrayList<>();
        List<BusinessTypeManagePO> businessTypeManagePOS = new ArrayList<>();
        List<StandardDictionaryPO> dictionaryPOS = new ArrayList<>();

        if (needBtAndDic) {
            for (ModelFieldPO modelFieldPO : modelFieldPos) {
                if (Objects.nonNull(modelFieldPO.getBusinessTypeId())) {
                    businessTypeIds.add(modelFieldPO.getBusinessTypeId());
                }
                if (Objects.nonNull(modelFieldPO.getDictionaryId())) {
                    dictionaryId.add(modelFieldPO.getDictionaryId());
                }
            }
            // The emptiness guard avoids running an IN query with an empty id list; the result
            // list then stays empty.
            if (CollectionUtils.isNotEmpty(businessTypeIds)) {
                businessTypeManagePOS = businessTypeManageMapper.selectList(new QueryWrapper<BusinessTypeManagePO>().in("id", businessTypeIds));
            }

            if (CollectionUtils.isNotEmpty(dictionaryId)) {
                dictionaryPOS = standardDictionaryMapper.selectList(new QueryWrapper<StandardDictionaryPO>().in("id", dictionaryId));
            }
        }


        List<ModelField> modelFields = new ArrayList<>();
        for (ModelFieldPO modelFieldPO : modelFieldPos) {
            ModelField modelField = new ModelField();
            // A null sort becomes 0. The long literal is widened to double by the conditional
            // expression.
            modelField.setSort(Objects.nonNull(modelFieldPO.getSort()) ? modelFieldPO.getSort().doubleValue() : 0L);
            modelField.setFieldName(modelFieldPO.getFieldName());
            modelField.setFieldType(modelFieldPO.getFieldType());
            modelField.setFieldId(modelFieldPO.getFieldId());
            modelField.setSize(modelFieldPO.getSize());
            modelField.setType(modelFieldPO.getType());
            modelField.setScale(modelFieldPO.getScale());
            modelField.setAutoIncrement(Objects.nonNull(modelFieldPO.getAutoIncrement()) && modelFieldPO.getAutoIncrement());
            modelField.setUnique(Objects.nonNull(modelFieldPO.getUnique()) && modelFieldPO.getUnique());
            if (Objects.nonNull(modelFieldPO.getIsSystem())) {
                modelField.setIsSystem(modelFieldPO.getIsSystem());
            }
            // The business code comes from a linear scan of the loaded rows. If no row carries
            // that id, businessTypeId is still copied but businessCode stays null.
            if (Objects.nonNull(modelFieldPO.getBusinessTypeId())&&needBtAndDic) {
                modelField.setBusinessTypeId(modelFieldPO.getBusinessTypeId());
                BusinessTypeManagePO businessTypeManagePO = null;
                if (CollectionUtils.isNotEmpty(businessTypeManagePOS)) {
                    List<BusinessTypeManagePO> collect = businessTypeManagePOS.stream()
                            .filter(e -> Objects.equals(e.getId(), modelFieldPO.getBusinessTypeId()))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(collect)) {
                        businessTypeManagePO = collect.get(0);
                    }
                }
                if (Objects.nonNull(businessTypeManagePO)) {
                    modelField.setBusinessCode(businessTypeManagePO.getCode());
                }
            }
            // A blank group name is not copied, so the field counts as ungrouped when
            // generateModel builds groups.
            if (StringUtils.isNotBlank(modelFieldPO.getGroupName())) {
                modelField.setGroupName(modelFieldPO.getGroupName());
            }
            modelField.setNotNull((Objects.nonNull(modelFieldPO.getNotNullFlag()) && modelFieldPO.getNotNullFlag()));
            modelField.setWordDictionaryId(modelFieldPO.getWordDictionaryId());
            // enumValue is taken only from the matched dictionary's key; the record's own
            // enumValue is not read in this method. An id with no loaded dictionary leaves
            // enumValue and dictionaryContent null.
            if (Objects.nonNull(modelFieldPO.getDictionaryId())&&needBtAndDic) {
                modelField.setDictionaryId(modelFieldPO.getDictionaryId());
                StandardDictionaryPO standardDictionaryPO = null;
                if (CollectionUtils.isNotEmpty(dictionaryPOS)) {
                    List<StandardDictionaryPO> collect = dictionaryPOS.stream()
                            .filter(e -> Objects.equals(e.getId(), modelFieldPO.getDictionaryId()))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(collect)) {
                        standardDictionaryPO = collect.get(0);
                    }
                }
                if (Objects.nonNull(standardDictionaryPO)) {
                    modelField.setEnumValue(standardDictionaryPO.getKey());
                    modelField.setDictionaryContent(standardDictionaryPO.getValues());
                }
            }
            modelField.setDefaultValue(modelFieldPO.getDefaultValue());
            modelField.setIsPk(modelFieldPO.getPkFlag());
            ModelRelationPO modelRelationPO = null;
            // lang is converted into a plain Map by a JSON round trip.
            modelField.setLang(JSON.parseObject(JSON.toJSONString(modelFieldPO.getLang()), Map.class));
            modelFields.add(modelField);
            // relatePos may be null or empty. Otherwise the first relation whose fieldId equals
            // this field's fieldId is used.
            if (CollectionUtils.isNotEmpty(relatePos)) {
                List<ModelRelationPO> collect = relatePos.stream()
                        .filter(e -> e.getFieldId().equals(modelFieldPO.getFieldId())).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    modelRelationPO = collect.get(0);
                }
            }
            // A matching relation without associatedInfo adds nothing. quoteGroup is copied only
            // when it is non-empty.
            if (Objects.nonNull(modelRelationPO) && Objects.nonNull(modelRelationPO.getAssociatedInfo())) {
                modelField.setAssociatedInfo(modelRelationPO.getAssociatedInfo());
                if (StringUtils.isNotEmpty(modelRelationPO.getQuoteGroup())) {
                    modelField.setQuoteGroup(modelRelationPO.getQuoteGroup());
                }
            }
        }
        log.info("modelFieldPoToModelField cost:" + (System.currentTimeMillis() - start));
        return modelFields;
    }

    /**
     * Builds the header of a page-design model without its Model body; the list overload of
     * assemblePageDesignModel attaches the body later.
     */
    public PageDesignModel assemblePageDesignModel(ModelAssignmentPO modelAssignmentPO) {

        PageDesignModel pageDesignModel = new PageDesignModel();
        pageDesignModel.setCode(modelAssignmentPO.getModelId());
        pageDesignModel.setName(modelAssignmentPO.getName());
        pageDesignModel.setLang(modelAssignmentPO.getLang());
        pageDesignModel.setApplication(modelAssignmentPO.getApplication());
        // The flag becomes true only when the stored value is exactly 1; every other value gives
        // false.
        pageDesignModel.setNeedCreateApi(modelAssignmentPO.getNeedCreateApi()==1?true:false);
        pageDesignModel.setGroupCode(modelAssignmentPO.getGroupCode());
        pageDesignModel.setServiceCode(modelAssignmentPO.getServiceCode());
        pageDesignModel.setSubTableCounts(modelAssignmentPO.getSubTableCount());
        pageDesignModel.setTenantId(modelAssignmentPO.getTenantId());
        pageDesignModel.setEditDate(modelAssignmentPO.getEditTime());
        pageDesignModel.setEditBy(modelAssignmentPO.getEditBy());
        pageDesignModel.setCreateDate(modelAssignmentPO.getCreateTime());
        pageDesignModel.setCreateBy(modelAssignmentPO.getCreateBy());
        pageDesignModel.setModelType(modelAssignmentPO.getModelType());
        pageDesignModel.setAbandon(modelAssignmentPO.getAbandon());
        pageDesignModel.setRelateBusinessCode(modelAssignmentPO.getRelateBusinessCode());

        // 处理data instance的 trigger 和 data permission配置
        Boolean isMainModel = modelAssignmentPO.getIsMainModel();
        // Only main models get a switchCfg. A missing or empty config is replaced by both switches
        // set to "N". That default is written back onto the passed ModelAssignmentPO, so the
        // caller's record changes too.
        if(null != isMainModel && isMainModel){
            JSONObject switchCfg = modelAssignmentPO.getSwitchCfg();
            if (switchCfg == null || switchCfg.isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("dataPermission", "N");
                jsonObject.put("triggerEvent", "N");
                modelAssignmentPO.setSwitchCfg(jsonObject);
            }
            pageDesignModel.setSwitchCfg(modelAssignmentPO.getSwitchCfg());
        }

        return pageDesignModel;
    }

    /**
     * Keeps the order of modelsList and skips each assignment whose key has no header in
     * modelsMap. For example, sub-models without a header show up only nested inside their
     * parent's Model. The returned objects are the same instances stored in modelsMap, and they
     * are changed in place.
     */
    public List<PageDesignModel> assemblePageDesignModel(Map<String, PageDesignModel> modelsMap, List<ModelAssignmentPO> modelsList, Map<String, List<ModelFieldPO>> modelFieldMap, Map<String, List<ModelRelationPO>> relatePoMap, Map<String, List<FieldGroupPO>> groupMap, boolean needBtAndDic, boolean needGroup) {
        long start = System.currentTimeMillis();
        log.info("assemblePageDesignModel start");
        List<PageDesignModel> pageDesignModels = new ArrayList<>();
        for (ModelAssignmentPO modelAssignmentPO : modelsList) {
            if (modelsMap.containsKey(modelAssignmentPO.getModelId() + "-" + modelAssignmentPO.getServiceCode())) {
                PageDesignModel pageDesignModel = modelsMap.get(modelAssignmentPO.getModelId() + "-" + modelAssignmentPO.getServiceCode());

                Model model = generateModel(modelAssignmentPO, modelFieldMap, modelsList,relatePoMap,groupMap,needBtAndDic,needGroup);

                pageDesignModel.setModel(model);
                pageDesignModel.setId(modelAssignmentPO.getId());
                pageDesignModels.add(pageDesignModel);
            }
        }
        log.info("assemblePageDesignModel cost:" + (System.currentTimeMillis() - start));
        return pageDesignModels;
    }

    /**
     * Builds one Model and then recurses into its children. modelFieldMap must hold a list for
     * every model reached, because that list is sorted without a null check. The same maps and
     * flags are passed down to every level.
     */
    private Model generateModel(ModelAssignmentPO modelAssignmentPO, Map<String, List<ModelFieldPO>> modelFieldMap, List<ModelAssignmentPO> modelsList, Map<String, List<ModelRelationPO>> relatePoMap, Map<String, List<FieldGroupPO>> groupMap, boolean needBtAndDic, boolean needFroup) {
        Model model = new Model();
        model.setName(modelAssignmentPO.getModelId());
        model.setComment(modelAssignmentPO.getComment());
        List<ModelIndex> index = modelAssignmentPO.getIndex();
        String serviceCode = modelAssignmentPO.getServiceCode();
        if (CollectionUtils.isNotEmpty(index)) {
            // The stored index entries are re-parsed into ModelIndex objects through their string
            // form.
            List<ModelIndex> list = JSONObject.parseArray(index.toString(), ModelIndex.class);
            model.setIndex(list);
        }
        model.setIsSystem(modelAssignmentPO.getIsMainModel());
        model.setIsPublished(modelAssignmentPO.getPublishFlag());
        model.setLang(JSONObject.parseObject(JSONObject.toJSONString(modelAssignmentPO.getLang()), Map.class));
        model.setEditDate(modelAssignmentPO.getEditTime());
        model.setCreateDate(modelAssignmentPO.getCreateTime());
        List<ModelFieldPO> modelFields = modelFieldMap.get(modelAssignmentPO.getModelId() + "-" + serviceCode);
        // The comparator writes 0.0 into null sort values on the stored records themselves, so
        // callers holding those records see the change. List.sort is stable, so equal sorts keep
        // their map order.
        modelFields.sort((o1, o2) -> {
            if(Objects.isNull(o1.getSort())){
                o1.setSort(0.0);
            }
            if(Objects.isNull(o2.getSort())){
                o2.setSort(0.0);
            }
            return Double.compare(o1.getSort(), o2.getSort());
        });
        List<ModelRelationPO> modelRelationPOS = relatePoMap.get(modelAssignmentPO.getModelId() + "-" + serviceCode);
        List<ModelField> fields = modelFieldPoToModelField(modelFields, modelRelationPOS, needBtAndDic);
        // For each group, a synthetic GROUP field is created: its fieldId is the group name, and
        // its children are the fields with that groupName, sorted. Those children are then removed
        // from the top level, and the remaining top-level fields are sorted together. Example:
        // fields a(1), b(2, group g) and c(3) with group g(1.5) give a(1), g(1.5){b}, c(3).
        if(needFroup){
            List<FieldGroupPO> fieldGroupPOS =groupMap.get(model.getName() + "-" + serviceCode);
            List<ModelField> groupFields=new ArrayList<>();
            if (CollectionUtils.isNotEmpty(fieldGroupPOS)) {
                for (FieldGroupPO fieldGroupPO : fieldGroupPOS) {
                    ModelField groupField = new ModelField();
                    groupField.setFieldId(fieldGroupPO.getGroupName());
                    groupField.setSort(fieldGroupPO.getSort());
                    List<ModelField> children = fields.stream().filter(e -> StringUtils.isNotEmpty(e.getGroupName()) && StringUtils.equals(e.getGroupName(), fieldGroupPO.getGroupName())).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(children)){
                        children.sort(Comparator.comparingDouble(ModelField::getSort));
                        // Children lose sort and groupName once ordered, so the output carries
                        // neither for grouped fields.
                        children.forEach(e->{
                            e.setSort(null);
                            e.setGroupName(null);
                        });
                    }
                    // Every child is collected so that it can be removed from the top-level list
                    // after all groups are built, leaving each field in exactly one place.
                    groupFields.addAll(children);
                    groupField.setType(FieldTypeEnum.GROUP.getCode());
                    groupField.setChildren(children);
                    groupField.setLang(JSONObject.parseObject(JSON.toJSONString(fieldGroupPO.getLang()), Map.class));
                    fields.add(groupField);
                }
            }
            // This removal must come before the sort below: the children's sorts were just set to
            // null, and comparingDouble would fail when unboxing them.
            fields.removeAll(groupFields);
            fields.sort(Comparator.comparingDouble(ModelField::getSort));
            // Sort values are cleared after ordering, so the output's order alone carries the
            // sequence.
            fields.forEach(e->{e.setSort(null);});
            model.setFields(fields);
        }
        else{
            // Without grouping, the list stays flat and each field keeps its groupName.
            fields.sort(Comparator.comparingDouble(ModelField::getSort));
            fields.forEach(e->{e.setSort(null);});
            model.setFields(fields);
        }

        model.setPk(modelAssignmentPO.getPk());
        // Child codes are resolved against modelsList using the same serviceCode, and the first
        // match wins. A code with no matching assignment is skipped and produces no child.
        List<String> children = modelAssignmentPO.getChildren();
        List<Model> childrenModels = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(children)) {
            for (String code : children) {
                List<ModelAssignmentPO> collect = modelsList.stream().filter(e -> e.getModelId().equals(code) && e.getServiceCode().equals(serviceCode)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(collect)) {
                    continue;
                }
                ModelAssignmentPO subModel = collect.get(0);
                Model sub = generateModel(subModel, modelFieldMap, modelsList, relatePoMap,groupMap,needBtAndDic,needFroup);
                childrenModels.add(sub);
            }
        }

        model.setChildren(childrenModels);
        return model;
    }

    /**
     * Walks the Model tree and appends one FieldGroupPO for each GROUP field in each model's
     * top-level field list, taking groupName from the fieldId and modelId from the model name.
     * This is the inverse of the grouping in generateModel. The fields inside a group's children
     * are not inspected, and every level is tagged with the same serviceCode.
     */
    public void generateFieldGroupPOs(List<FieldGroupPO> fieldGroupPOS, Model model, String serviceCode) {
        List<ModelField> modelFields = model.getFields();
        if(CollectionUtils.isNotEmpty(modelFields)){
            for (int i = 0; i < modelFields.size(); i++) {
                if (StringUtils.equals(modelFields.get(i).getType(), FieldTypeEnum.GROUP.getCode())) {
                    FieldGroupPO fieldGroupPO = new FieldGroupPO();
                    fieldGroupPO.setGroupName(modelFields.get(i).getFieldId());
                    fieldGroupPO.setModelId(model.getName());
                    fieldGroupPO.setServiceCode(serviceCode);
                    fieldGroupPO.setLang(JSONObject.parseObject(JSONObject.toJSONString(modelFields.get(i).getLang()),JSONObject.class));
                    // The group's sort is copied as given, so it is stored only when the incoming
                    // Model still carries sort values.
                    fieldGroupPO.setSort(modelFields.get(i).getSort());
                    fieldGroupPOS.add(fieldGroupPO);
                }
            }
        }

        // Child models are visited after the parent's groups, so each parent's rows come before
        // its descendants' rows in the list.
        if (CollectionUtils.isNotEmpty(model.getChildren())) {
            for (Model subModel : model.getChildren()) {
                generateFieldGroupPOs(fieldGroupPOS, subModel,serviceCode);
            }
        }
    }
}
