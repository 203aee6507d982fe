/*
 * Stores and reads mechanism groups, mechanisms, mechanism definitions and output templates in
 * MongoDB through the multi-version repository decorator, and flattens task, page and data
 * descriptions into ApiDataFieldMetadataDTO lists. The save methods upsert by code (by code and
 * lang for templates). The annotated save and delete methods add a CommitWrapper to CommitLocal
 * and an OperationRecordWrapper to RecordCommitLocal for what they store or remove. getMechanism
 * and savePrinciple convert between MechanismDTO and a ComponentStructuredList. That list is a
 * three-level tree of principle, principle detail and parameter components. The principles and
 * details themselves are stored through MechanismPrincipleService. The struct methods share the
 * recursive fd2ApiDataFieldMetadataDTO to turn field descriptions into DTO trees.
 */
package com.drarenor.athena.service.mechanism.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.common.component.ComponentTypeEnum;
import com.drarenor.athena.common.component.bo.ComponentBO;
import com.drarenor.athena.common.component.bo.ComponentStructuredListType;
import com.drarenor.athena.common.component.bo.StructuredComponentBO;
import com.drarenor.athena.config.enums.TreeNodeTypeEnum;
import com.drarenor.athena.dao.mongodao.MechanismGroupMongoDao;
import com.drarenor.athena.datamap.common.FieldDescription;
import com.drarenor.athena.datamap.domain.core.DataDescription;
import com.drarenor.athena.datamap.domain.core.DataState;
import com.drarenor.athena.datamap.domain.core.Task;
import com.drarenor.athena.datamap.domain.view.PageView;
import com.drarenor.athena.dto.TreeDto;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.mechanism.MechanismDTO;
import com.drarenor.athena.dto.mechanism.MechanismDefinitionDto;
import com.drarenor.athena.dto.mechanism.MechanismGroupAndMechanismDto;
import com.drarenor.athena.dto.mechanism.PrincipleDTO;
import com.drarenor.athena.dto.mechanism.PrincipleDetailDTO;
import com.drarenor.athena.dto.mechanism.output.MechanismOutputTemplate;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.domain.component.ComponentStructuredList;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.mechanism.Mechanism;
import com.drarenor.athena.mongodb.domain.mechanism.MechanismDefinition;
import com.drarenor.athena.mongodb.domain.mechanism.MechanismGroup;
import com.drarenor.athena.mongodb.domain.mechanism.Principle;
import com.drarenor.athena.mongodb.domain.mechanism.PrincipleDetail;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.application.ApplicationParamService;
import com.drarenor.athena.service.component.ComponentService;
import com.drarenor.athena.service.inner.DataPickService;
import com.drarenor.athena.service.mechanism.MechanismGroupService;
import com.drarenor.athena.service.mechanism.MechanismPrincipleService;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.Tree.TreeUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.mongodb.client.result.DeleteResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Slf4j
@Service
public class MechanismGroupServiceImpl implements MechanismGroupService {


    /**
     * Every read and write of data groups, mechanism groups, mechanisms, definitions and output
     * templates in this class goes through this decorator rather than through mongoTemplate.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Looks up tasks, data states, data descriptions and page views by code, or by a field map,
     * for the struct methods.
     */
    @Autowired
    DataPickService dataPickService;

    @Autowired
    private ComponentService componentService;

    @Autowired
    private MechanismPrincipleService mechanismPrincipleService;

    @Autowired
    private ApplicationParamService applicationParamService;

    /**
     * Used directly only by pageFields, to find ActionMetaData by actionId.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Only getMechanismGroup uses it.
     */
    @Autowired
    private MechanismGroupMongoDao  mechanismGroupMongoDao;

    /**
     * Names the sections of a mechanism definition that saveMechanismInfo can update one at a
     * time. The request's type string is compared exactly with each constant's name, so "drive" in
     * lower case matches none of them.
     */
    public enum AbilityTypeEnum{
        BASE, CONTROL, DRIVE, POLICY, ASSIGN,LIMIT

    }
    @Override
    public List<TreeDto> getDataAndMechanismGroup(String appCode) {
        // Builds a flat node list: each data group of the application becomes a root, followed by
        // its mechanism groups with parentId set to the data group code. Nesting is left to
        // TreeUtils.generateTrees. One extra query runs per data group.
        Query query =new Query();
        query.addCriteria(Criteria.where("application").is(appCode));
        List<DataGroup> dataGroups = mongoMultiVersionsRepositoryDecorator.find(query, DataGroup.class);
        List<TreeDto> treeDtos =new ArrayList<>();
        dataGroups.forEach(dataGroup -> {
            TreeDto dataGroupTree =TreeDto.builder().id(dataGroup.getCode()).root(true)
                    .code(dataGroup.getCode()).name(dataGroup.getName()).type(TreeNodeTypeEnum.DATAGROUP.getCode()).build();
            treeDtos.add(dataGroupTree);
            Query query1 =new Query();
            // Mechanism groups are matched on dataGroupCode alone. A child's parentId equals the
            // root node's id because both are the data group code, which is what lets
            // generateTrees attach it.
            query1.addCriteria(Criteria.where("dataGroupCode").is(dataGroup.getCode()));
            List<MechanismGroup> mechanismGroups = mongoMultiVersionsRepositoryDecorator.find(query1, MechanismGroup.class);
            mechanismGroups.forEach(mechanismGroup -> {
                TreeDto mechanismGroupTree =TreeDto.builder().id(mechanismGroup.getCode())
                        .parentId(mechanismGroup.getDataGroupCode()).root(false)
                        .code(mechanismGroup.getCode()).name(mechanismGroup.getName()).type(TreeNodeTypeEnum.MECHANISMGROUP.getCode()).build();
                treeDtos.add(mechanismGroupTree);
            });
        });
        return TreeUtils.generateTrees(treeDtos);
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public MechanismGroup saveMechanismGroup(MechanismGroup mechanismGroup) {
        // Upserts by code. With no stored group of this code, the argument is inserted as given;
        // otherwise its properties are copied onto the stored group, which is then saved.
        Query query =new Query();
        query.addCriteria(Criteria.where("code").is(mechanismGroup.getCode()));
        MechanismGroup mg = mongoMultiVersionsRepositoryDecorator.findOne(query, MechanismGroup.class);

        MechanismGroup mm ;
        if(ObjectUtils.isEmpty(mg)){
            mm = mongoMultiVersionsRepositoryDecorator.insert(mechanismGroup);
            CommitLocal.add(new CommitWrapper(mm , mm.getApplication(), "mechanismGroup", DBType.MONGO, ActionType.CREATE));
            // fastjson serializes the stored group and parses it back into a JSONObject, so the
            // operation record holds a map of its fields as they stood right after the write.
            RecordCommitLocal.add(new OperationRecordWrapper(mm.getApplication(),"mechanismGroup", JSON.parseObject(JSON.toJSONString(mm)), "create"));
            return mm;
        }else{
            // Spring BeanUtils copies every matching property from the request onto the stored
            // group, nulls included, except the three named ones. The stored objectId and creation
            // audit fields therefore stay, while a field left null in the request clears the
            // stored value.
            BeanUtils.copyProperties(mechanismGroup,mg,"objectId","createBy","createDate");
            mm = mongoMultiVersionsRepositoryDecorator.save(mg);
            CommitLocal.add(new CommitWrapper(mm , mm.getApplication(), "mechanismGroup", DBType.MONGO, ActionType.UPDATE));
            RecordCommitLocal.add(new OperationRecordWrapper(mm.getApplication(),"mechanismGroup", JSON.parseObject(JSON.toJSONString(mm)), "update"));
            return mm;
        }
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public Integer deleteMechanismGroup(String code) {
        // Deletion is refused with a BusinessException while any Mechanism still has this code as
        // its mechanismGroupCode. Callers must remove those first, for example through
        // deleteMechanism.
        Query query =new Query();
        query.addCriteria(Criteria.where("mechanismGroupCode").is(code));
        List<Mechanism> MechanismDefinition = mongoMultiVersionsRepositoryDecorator.find(query, Mechanism.class);
        if(!CollectionUtils.isEmpty(MechanismDefinition)){
            throw new BusinessException("There are mechanisms under the current mechanism group. Please remove the mechanisms and try again!");
        }else{
            Query query1 =new Query();
            query1.addCriteria(Criteria.where("code").is(code));
            // The group is read before the delete so that the commit and operation records can
            // carry its content. When no group has this code, nothing is recorded and the deleted
            // count is 0.
            MechanismGroup mg = mongoMultiVersionsRepositoryDecorator.findOne(query1, MechanismGroup.class);
            
            DeleteResult re = mongoMultiVersionsRepositoryDecorator.delete(query1, MechanismGroup.class);
            if(mg!=null) {
                CommitLocal.add(new CommitWrapper(mg , mg.getApplication(),"mechanismGroup", DBType.MONGO, ActionType.DELETE));
                RecordCommitLocal.add(new OperationRecordWrapper(mg.getApplication(),"mechanismGroup", JSON.parseObject(JSON.toJSONString(mg)), "delete"));
            }
            // DeleteResult gives a long count; passing it through String and parseInt turns it
            // into an Integer, and a count above Integer.MAX_VALUE would throw
            // NumberFormatException.
            return Integer.parseInt(String.valueOf(re.getDeletedCount()));
        }
    }

    /**
     * 获取指定applicationcode下的所有机制群组,对于每个机制群组获取其下的机制列表，返回格式为：
     * [{"mechanismGroupCode":"A","mechanismGroupName":
     * "機制群組A","Mechanisms":[{"code":"mechanismCodeA","name":"mechanismCodeA”},{"mechanismCodeB","name":"mechanismCodeB”}]}]
     *
     * @param appCode 机制群组所属的applicationCode
     * @return 机制群组及其下的机制列表
     */
    @Override
    public List<MechanismGroupAndMechanismDto> getMechanismGroupAndMechanism(String appCode) {

        Query query = new Query();
        query.addCriteria(Criteria.where("application").is(appCode));
        List<MechanismGroup> mgList = mongoMultiVersionsRepositoryDecorator.find(query, MechanismGroup.class);

        List<MechanismGroupAndMechanismDto> re = new ArrayList<>();

        mgList.forEach(mg -> {
            Query query1 =new Query();
            // One query runs per group. Each group's mechanisms are matched by mechanismGroupCode
            // and added in the order the groups were returned.
            query1.addCriteria(Criteria.where("mechanismGroupCode").is(mg.getCode()));
            List<Mechanism> MechanismDefinition = mongoMultiVersionsRepositoryDecorator.find(query1, Mechanism.class);
            MechanismGroupAndMechanismDto mgmd =  MechanismGroupAndMechanismDto.builder().mechanismGroupCode(mg.getCode()).mechanismGroupName(mg.getName()).Mechanisms(MechanismDefinition).build();
            re.add(mgmd);
        });

        return re;
    }

    @Override
    public MechanismDefinition getMechanismInfo(String code) {
        // The definition is looked up by code alone, with no application filter.
        Query query1 =new Query();
        query1.addCriteria(Criteria.where("code").is(code));
        return mongoMultiVersionsRepositoryDecorator.findOne(query1, MechanismDefinition.class);
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public MechanismDefinition saveMechanismInfo(MechanismDefinitionDto mechanism) {
        // The request carries a full definition plus a type that names which section to change.
        // The definition's code decides between create and update.
        String mechanismCode =mechanism.getMechanismDefinition().getCode();
        String type = mechanism.getType();
        MechanismDefinition mechanismDefinition=mechanism.getMechanismDefinition();

        Query query =new Query();
        query.addCriteria(Criteria.where("code").is(mechanismCode));
        MechanismDefinition md = mongoMultiVersionsRepositoryDecorator.findOne(query, MechanismDefinition.class);
        // When no definition with this code exists, the whole incoming definition is saved
        // whatever the type is, so every section sent on the first save is stored.
        if(ObjectUtils.isEmpty(md)){
            MechanismDefinition mdNew = mongoMultiVersionsRepositoryDecorator.save(mechanismDefinition);
            CommitLocal.add(new CommitWrapper(mdNew, mdNew.getApplication(),"mechanismDefinition", DBType.MONGO, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(mdNew.getApplication(),"mechanismDefinition", JSON.parseObject(JSON.toJSONString(mdNew)), "create"));
            return mdNew;
        }

        // On update, only the section named by type is copied and the others stay as stored. For
        // example, type "DRIVE" replaces driveData and keeps name, controlData and the rest. A
        // null type, or one matching no constant, changes nothing, yet the definition is still
        // saved and recorded as an UPDATE.
        if(AbilityTypeEnum.BASE.toString().equals(type)) {
            // BASE carries both name and mechanismGroupCode, so moving a definition to another
            // group goes through this branch.
            md.setName(mechanismDefinition.getName());
            md.setMechanismGroupCode(mechanismDefinition.getMechanismGroupCode());
        }else if(AbilityTypeEnum.CONTROL.toString().equals(type)){
            md.setControlData(mechanismDefinition.getControlData());
        }else if(AbilityTypeEnum.DRIVE.toString().equals(type)){
            md.setDriveData(mechanismDefinition.getDriveData());
        }else if(AbilityTypeEnum.POLICY.toString().equals(type)){
            md.setPolicyData(mechanismDefinition.getPolicyData());
        }else if(AbilityTypeEnum.ASSIGN.toString().equals(type)){
            md.setAssignData(mechanismDefinition.getAssignData());
        }else if(AbilityTypeEnum.LIMIT.toString().equals(type)){
            md.setLimitData(mechanismDefinition.getLimitData());
        }
        MechanismDefinition mdNew = mongoMultiVersionsRepositoryDecorator.save(md);
        CommitLocal.add(new CommitWrapper(mdNew , mdNew.getApplication(), "mechanismDefinition", DBType.MONGO, ActionType.UPDATE));
        RecordCommitLocal.add(new OperationRecordWrapper(mdNew.getApplication(),"mechanismDefinition", JSON.parseObject(JSON.toJSONString(mdNew)), "update"));
        return mdNew;
    }


    @Override
    @GitLabCommit
    @OperationRecordCommit
    public Integer deleteMechanism(String code) {
        Query query1 =new Query();
        query1.addCriteria(Criteria.where("code").is(code));
        // The mechanism is read first so that the delete can be recorded with the removed content.
        // A code with no match records nothing and returns 0.
        Mechanism md = mongoMultiVersionsRepositoryDecorator.findOne(query1,Mechanism.class);
        DeleteResult re = mongoMultiVersionsRepositoryDecorator.delete(query1, Mechanism.class);
        if(md!=null) {
            CommitLocal.add(new CommitWrapper(md , md.getApplication(),"mechanism", DBType.MONGO, ActionType.DELETE));
            RecordCommitLocal.add(new OperationRecordWrapper(md.getApplication(),"mechanism", JSON.parseObject(JSON.toJSONString(md)), "delete"));
        }
        return Integer.parseInt(String.valueOf(re.getDeletedCount()));
    }

    // 任务输入状态的数据结构，加上任务的输入变量
    @Override
    public List<ApiDataFieldMetadataDTO>  taskStruct(String taskCode) {
        // Returns null rather than an empty list when the task is not found. Otherwise the list
        // holds the input data structure first, when one resolves, and then one entry per task
        // input variable.
        Task  task = dataPickService.findBetter(taskCode,Task.class);
        if(null==task)
            return null;
        List<ApiDataFieldMetadataDTO> fields  =new ArrayList<>();
        if(null!=task && task.getStateMaps().size()>0) {
            // Only the input of the first state map is used. The chain from task to state, to
            // dataCode, to DataDescription stops quietly at any missing link, leaving just the
            // input variables.
            String stateCode = task.getStateMaps().get(0).getInput();
            if(null!=stateCode) {
                DataState state = dataPickService.findBetter(stateCode, DataState.class);
                if(null!=state ) {
                    if(null!=state.getDataCode()) {
                        DataDescription dataDescription = dataPickService.findBetter(state.getDataCode(), DataDescription.class);
                        if(null!=dataDescription && null!=dataDescription.getDataStruct() ) {
                            FieldDescription mainData = dataDescription.getDataStruct();
                            // The data structure is relabelled in place before conversion: key
                            // "data", the description's name, dataType ARRAY and componentType
                            // object. fd2ApiDataFieldMetadataDTO then turns it into a field with
                            // data_name "data", data_type "object" and is_array true. These
                            // changes are made on the object that findBetter returned.
                            mainData.setKey("data");
                            mainData.setName(dataDescription.getName());
                            mainData.setDataType("ARRAY");
                            mainData.setComponentType("object");
                            ApiDataFieldMetadataDTO dto = fd2ApiDataFieldMetadataDTO(dataDescription.getDataStruct());
                            fields.add(dto);
                        }
                    }


                }
            }
        }
        for(FieldDescription variable: task.getInputVariables()){
            ApiDataFieldMetadataDTO dto = fd2ApiDataFieldMetadataDTO(variable);
            fields.add(dto);
        }

        return  fields;
    }

    @Override
    public List<ApiDataFieldMetadataDTO> pageStruct(String taskCode) {
        // Works like taskStruct, but the leading fields come from the data sources of the task's
        // page view rather than from its input state. A task without a pageCode gives only its
        // input variables, and a missing task gives null.
        Task  task = dataPickService.findBetter(taskCode,Task.class);
        if(null==task)
            return null;
        List<ApiDataFieldMetadataDTO> fields  =new ArrayList<>();
        if(null!=task.getPageCode() ) {
            PageView pageView = dataPickService.findBetter(task.getPageCode(), PageView.class);
            fields.addAll(pageFields(pageView));
        }
        for(FieldDescription variable: task.getInputVariables()){
            ApiDataFieldMetadataDTO dto = fd2ApiDataFieldMetadataDTO(variable);
            fields.add(dto);
        }
        return  fields;

    }

    /**
     * Each data source value of the page is read as a map holding actionId and, optionally, title.
     * The matching ActionMetaData's response_object becomes one field whose data_name is the data
     * source key. No page view, or no data sources, gives an empty list.
     */
    private List<ApiDataFieldMetadataDTO> pageFields(PageView pageView) {
        List<ApiDataFieldMetadataDTO> fields  =new ArrayList<>();
        if(null!=pageView && null!=pageView.getDataSources()) {
            pageView.getDataSources().forEach((k, v) -> {
                try {
                    // A value that is not a Map, or an actionId that is not a String, throws
                    // ClassCastException here. The catch below logs it and skips only that data
                    // source, so the other data sources are still returned.
                    Map map = (Map) v;
                    String actionId = (String) map.get("actionId");
                    Query query = Query.query(Criteria.where("actionId").is(actionId));
                    ActionMetaData actionMetaData = mongoTemplate.findOne(query, ActionMetaData.class);
                    if(null!=actionMetaData ) {
                        if(null!=actionMetaData.getResponse_object()) {
                            // The fetched metadata's response_object is changed directly, not
                            // copied, so its data_name and name reflect this page.
                            ApiDataFieldMetadataDTO dto = actionMetaData.getResponse_object();
                            dto.setData_name(k);
                            dto.setName(actionMetaData.getActionName());
                            // The action name takes precedence; the data source title is used only
                            // when the action has no name. For example, actionName null and title
                            // "Orders" gives the name "Orders".
                            if(null==dto.getName()  && null!=map.get("title")) {
                                dto.setName((String) map.get("title"));
                            }
                            fields.add(dto);
                        }
                    }


                } catch (Exception e) {
                    log.error(e.getMessage(),e);
                }
            });
        }
        return fields;
    }

    @Override
    public List<ApiDataFieldMetadataDTO> dataStruct(String dataCode) {
        List<ApiDataFieldMetadataDTO> fields  =new ArrayList<>();
        DataDescription dataDescription = dataPickService.findBetter(dataCode,DataDescription.class);
        if(null!=dataDescription && null!=dataDescription.getDataStruct() )   {
            FieldDescription mainData = dataDescription.getDataStruct();
            mainData.setKey("data");
            mainData.setName(dataDescription.getName());
            mainData.setDataType("ARRAY");
            mainData.setComponentType("object");
            ApiDataFieldMetadataDTO dto = fd2ApiDataFieldMetadataDTO(dataDescription.getDataStruct());
            fields.add(dto);
        }


        return fields;
    }

    @Override
    public List<ApiDataFieldMetadataDTO> projectPageStruct(String projectCode) {
        List<ApiDataFieldMetadataDTO> fields = new ArrayList<>();
        // Finds the page view through a field map of the project code and pageType 1. pageFields
        // returns an empty list when no page view matches.
        Map<String,Object> query = new HashMap<>();
        query.put("project",projectCode);
        query.put("pageType",1);

        PageView pageView = dataPickService.findBetter(query,PageView.class,null);
        fields.addAll(pageFields(pageView));
        return fields;
    }

    @Override
    public MechanismDTO getMechanism(String code) {
        // 原则 + 原则明细 + 参数
        ComponentStructuredList componentStructuredListByMechanismCode = componentService.getComponentStructuredListByMechanismCode(code);
        // With no structured list stored for this mechanism code, the result is null rather than
        // an empty DTO.
        if (componentStructuredListByMechanismCode == null) {
            return null;
        }
        MechanismDTO mechanismDTO = new MechanismDTO();
        List<PrincipleDTO> principles = new ArrayList<>();
        Map<String, List<String>> componentsMap = new HashMap<>();

        // Walks three levels. Top-level MechanismPrinciple components become principles, their
        // MechanismPrincipleDetail children become details, and each detail's children become its
        // parameter list. Components of other types at the first two levels are skipped.
        List<StructuredComponentBO> components = componentStructuredListByMechanismCode.getComponents();
        if (!CollectionUtils.isEmpty(components)) {
            for (StructuredComponentBO structuredComponentDO : components) {
                ComponentTypeEnum type = structuredComponentDO.getType();
                if (ComponentTypeEnum.MechanismPrinciple.equals(type)) {
                    // A principle or detail code with no stored record aborts the whole call with
                    // a BusinessException instead of returning a partial mechanism.
                    Principle principle = mechanismPrincipleService.getPrinciple(structuredComponentDO.getCode());
                    if (principle != null) {
                        PrincipleDTO principleDTO = new PrincipleDTO();
                        BeanUtils.copyProperties(principle, principleDTO);

                        // setDetails is called only when the principle has sub-components.
                        // Otherwise details keeps whatever copyProperties gave the DTO.
                        List<StructuredComponentBO> subComponents = structuredComponentDO.getSubComponents();
                        if (!CollectionUtils.isEmpty(subComponents)) {
                            List<PrincipleDetailDTO> principleDetails = new ArrayList<>();
                            for (StructuredComponentBO subComponent : subComponents) {
                                if (ComponentTypeEnum.MechanismPrincipleDetail.equals(subComponent.getType())) {
                                    PrincipleDetail principleDetail = mechanismPrincipleService.getPrincipleDetail(subComponent.getCode());
                                    if (principleDetail != null) {
                                        PrincipleDetailDTO principleDetailDTO = new PrincipleDetailDTO();
                                        BeanUtils.copyProperties(principleDetail, principleDetailDTO);

                                        List<StructuredComponentBO> pdSubComponents = subComponent.getSubComponents();
                                        if (!CollectionUtils.isEmpty(pdSubComponents)) {
                                            // The raw List cast below lets StructuredComponentBO
                                            // items go into this List<ComponentBO> without a
                                            // compile-time generic check.
                                            List<ComponentBO> relatedParamKeys = new ArrayList<>();
                                            // 原则明细的参数（以原始类型列表存入结构化组件）
                                            for (StructuredComponentBO pdSubComponent : pdSubComponents) {
                                                ((List) relatedParamKeys).add(pdSubComponent);
                                                // Besides the per-detail list, every parameter code
                                                // is also added to componentsMap under its type
                                                // name. A parameter p1 of type T listed under two
                                                // details therefore gives {"T": ["p1", "p1"]}.
                                                setComponentMap(componentsMap, pdSubComponent);
                                            }

                                            principleDetailDTO.setRelatedParamKeys(relatedParamKeys);
                                        }
                                        principleDetails.add(principleDetailDTO);
                                    } else {
                                        throw new BusinessException(String.format("No available principleDetail of [%s] ", subComponent.getCode()));
                                    }
                                }
                            }
                            // 原则的明细
                            principleDTO.setDetails(principleDetails);
                        }
                        principles.add(principleDTO);
                    } else {
                        throw new BusinessException(String.format("No available principle of [%s] ", structuredComponentDO.getCode()));
                    }
                }
            }
        }
        // componentsMap gives callers every parameter of the mechanism grouped by component type,
        // without walking the principle tree.
        mechanismDTO.setPrinciples(principles);
        mechanismDTO.setComponents(componentsMap);
        return mechanismDTO;
    }

    @Override
    public void saveMechanismInfo(MechanismDTO mechanismDTO) {

    }

    @Override
    public void savePrinciple(MechanismDTO mechanismDTO) {
        Map<String, List<String>> components = mechanismDTO.getComponents();
        // Rebuilds the mechanism's structured list from the DTO in the shape that getMechanism
        // reads: principles, then details, then parameters, each level held in subComponents. The
        // application is written to both application and appCode, and the structure version is
        // fixed at "1.0".
        ComponentStructuredList componentStructuredList = new ComponentStructuredList();
        componentStructuredList.setType(ComponentStructuredListType.Mechanism);
        componentStructuredList.setMechanismCode(mechanismDTO.getCode());
        componentStructuredList.setApplication(mechanismDTO.getApplication());
        componentStructuredList.setAppCode(mechanismDTO.getApplication());
        componentStructuredList.setParadigm(mechanismDTO.getParadigm());
        componentStructuredList.setStructureVersion("1.0");
        // 二阶组件的父子关系：原则与原则明细是父子关系，原则明细与参数是父子关系
        List<StructuredComponentBO> subComp = new ArrayList<>();
        // Each list is attached to its parent before it is filled. Because the parent holds the
        // same list object, items added later still end up in the saved structure.
        componentStructuredList.setComponents(subComp);

        List<PrincipleDTO> principles = mechanismDTO.getPrinciples();
        if (!CollectionUtils.isEmpty(principles)) {
            for (PrincipleDTO principleDTO : principles) {
                // 原则的基本信息管理
                Principle principle = new Principle();
                BeanUtils.copyProperties(principleDTO, principle);
                // The mechanism's application overrides any application copied from the principle
                // DTO; details get the same treatment below.
                principle.setApplication(mechanismDTO.getApplication());
                // Each principle and each detail is saved on its own through
                // mechanismPrincipleService. The structured list, which holds only their codes and
                // types, is saved last.
                mechanismPrincipleService.savePrinciple(principle);
                StructuredComponentBO principleComponent = new StructuredComponentBO();
                principleComponent.setCode(principleDTO.getCode());
                principleComponent.setType(ComponentTypeEnum.MechanismPrinciple);
                List<StructuredComponentBO> principleSubComp = new ArrayList<>();
                principleComponent.setSubComponents(principleSubComp);
                List<PrincipleDetailDTO> details = principleDTO.getDetails();
                if (!CollectionUtils.isEmpty(details)) {
                    for (PrincipleDetailDTO principleDetailDTO : details) {
                        PrincipleDetail principleDetail = new PrincipleDetail();
                        BeanUtils.copyProperties(principleDetailDTO, principleDetail);
                        principleDetail.setApplication(mechanismDTO.getApplication());
                        mechanismPrincipleService.savePrincipleDetail(principleDetail);
                        StructuredComponentBO pdComponent = new StructuredComponentBO();
                        pdComponent.setCode(principleDetail.getCode());
                        pdComponent.setType(ComponentTypeEnum.MechanismPrincipleDetail);
                        List<StructuredComponentBO> pdSubComp = new ArrayList<>();
                        pdComponent.setSubComponents(pdSubComp);
                        principleSubComp.add(pdComponent);
                        List<ComponentBO> relatedParamKeys = principleDetailDTO.getRelatedParamKeys();
                        if (!CollectionUtils.isEmpty(relatedParamKeys)) {
                            for (ComponentBO paramKey : relatedParamKeys) {
                                StructuredComponentBO paramComponent = new StructuredComponentBO();
                                // Parameters are copied property by property from the ComponentBO
                                // into a new StructuredComponentBO and get no subComponents, so
                                // the tree is at most three levels deep.
                                BeanUtils.copyProperties(paramKey, paramComponent);
                                pdSubComp.add(paramComponent);
                            }
                        }
                    }
                }
                subComp.add(principleComponent);
            }
        }

        // This method carries neither @GitLabCommit nor @OperationRecordCommit and adds nothing to
        // CommitLocal or RecordCommitLocal.
        componentService.saveComponentStructuredList(componentStructuredList);
    }

    private Map<String, String> getComponentTypeMap(Map<String, List<String>> components) {
        Map<String, String> result = new HashMap<>();
        if (components == null || components.isEmpty()) {
            return result;
        }
        Set<Map.Entry<String, List<String>>> entries = components.entrySet();
        for (Map.Entry<String, List<String>> entry : entries) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            if (!CollectionUtils.isEmpty(value)) {
                value.forEach(e -> {result.put(e, key); });
            }

        }

        return result;

    }

    /**
     * Groups component codes under the string form of their type, appending to the existing list
     * or starting a new one. Duplicates are kept, and a null type throws NullPointerException at
     * toString.
     */
    private void setComponentMap(Map<String, List<String>> componentsMap, StructuredComponentBO componentBO) {
        String type = componentBO.getType().toString();

        List<String> list = componentsMap.get(type);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(componentBO.getCode());
        componentsMap.put(type, list);
    }

    /**
     * Recursively maps a FieldDescription to an ApiDataFieldMetadataDTO, with key becoming
     * data_name. An ARRAY type, in any letter case, reports componentType as data_type with
     * is_array true: dataType "array" with componentType "string" gives data_type "string" and
     * is_array true. Other types pass through unchanged with is_array false. A null input gives
     * null.
     */
    public static ApiDataFieldMetadataDTO fd2ApiDataFieldMetadataDTO(FieldDescription fd) {
        if(null==fd )
            return  null;
        ApiDataFieldMetadataDTO dto  = new ApiDataFieldMetadataDTO();
        dto.setData_name(fd.getKey());
        dto.setName(fd.getName());
        if("ARRAY".equalsIgnoreCase(fd.getDataType()) ) {
            dto.setData_type(fd.getComponentType());
            dto.setIs_array(true);
        }else {
            dto.setData_type(fd.getDataType());
            dto.setIs_array(false);
        }
        // required is copied in its string form and left unset when null.
        if(null!=fd.getRequired() ) {
            dto.setRequired(fd.getRequired().toString());
        }

        // Child fields are converted recursively, and a null child gives a null entry. field stays
        // unset when fd has no child list, whereas an empty child list gives an empty field list.
        if(null!=fd.getFields()) {
            dto.setField(new ArrayList<>());
            for(FieldDescription fd2:fd.getFields()) {
                ApiDataFieldMetadataDTO dto2 = fd2ApiDataFieldMetadataDTO(fd2);
                dto.getField().add(dto2);
            }
        }
        return  dto;
    }


    @Override
    @GitLabCommit
    @OperationRecordCommit
    public Mechanism saveMechanism(Mechanism mechanism) {

        // Follows the same upsert-by-code pattern as saveMechanismGroup, but the create path calls
        // save instead of insert.
        String mechanismCode =mechanism.getCode();
        Query query =new Query();
        query.addCriteria(Criteria.where("code").is(mechanismCode));
        Mechanism md = mongoMultiVersionsRepositoryDecorator.findOne(query, Mechanism.class);
        if(ObjectUtils.isEmpty(md)){
            Mechanism mdNew = mongoMultiVersionsRepositoryDecorator.save(mechanism);
            CommitLocal.add(new CommitWrapper(mdNew, mdNew.getApplication(),"mechanism", DBType.MONGO, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(mdNew.getApplication(),"mechanism", JSON.parseObject(JSON.toJSONString(mdNew)), "create"));
            return mdNew;
        }
        // As with groups, request properties, nulls included, overwrite the stored mechanism
        // except objectId, createBy and createDate.
        BeanUtils.copyProperties(mechanism,md,"objectId","createBy","createDate");
        Mechanism mdNew = mongoMultiVersionsRepositoryDecorator.save(md);
        CommitLocal.add(new CommitWrapper(mdNew, mdNew.getApplication(),"mechanism", DBType.MONGO, ActionType.UPDATE));
        RecordCommitLocal.add(new OperationRecordWrapper(mdNew.getApplication(),"mechanism", JSON.parseObject(JSON.toJSONString(mdNew)), "update"));

        return mdNew;
    }

    @Override
    public Map<String, List<ApplicationParam>> getExistMechanismParam(String appCode,String locale) {
        // Delegated entirely to ApplicationParamService.
        return applicationParamService.getExistMechanismParam(appCode,locale);
    }

    @Override
    public MechanismOutputTemplate getMechanismOutputTemplate(String code,String locale) {
        Query query =new Query();
        // Templates are keyed by code and language together, so each locale of a mechanism has its
        // own template.
        query.addCriteria(Criteria.where("code").is(code).and("lang").is(locale));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, MechanismOutputTemplate.class);
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public MechanismOutputTemplate saveMechanismOutputTemplate(MechanismOutputTemplate mechanismOutputTemplate) {
        Query query =new Query();
        // Upserts on code plus lang, so saving a template in a new language creates a new document
        // instead of overwriting another language's template.
        query.addCriteria(Criteria.where("code").is(mechanismOutputTemplate.getCode()).and("lang").is(mechanismOutputTemplate.getLang()));
        MechanismOutputTemplate one = mongoMultiVersionsRepositoryDecorator.findOne(query, MechanismOutputTemplate.class);
        if(ObjectUtils.isEmpty(one)){
            MechanismOutputTemplate mdNew = mongoMultiVersionsRepositoryDecorator.save(mechanismOutputTemplate);
            CommitLocal.add(new CommitWrapper(mdNew, mdNew.getApplication(),"mechanismOutputTemplate", DBType.MONGO, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(mdNew.getApplication(),"mechanismOutputTemplate", JSON.parseObject(JSON.toJSONString(mdNew)), "create"));
            return mdNew;
        }
        BeanUtils.copyProperties(mechanismOutputTemplate,one,"objectId","createBy","createDate");
        MechanismOutputTemplate mdNew = mongoMultiVersionsRepositoryDecorator.save(one);
        CommitLocal.add(new CommitWrapper(mdNew, mdNew.getApplication(),"mechanismOutputTemplate", DBType.MONGO, ActionType.UPDATE));
        RecordCommitLocal.add(new OperationRecordWrapper(mdNew.getApplication(),"mechanismOutputTemplate", JSON.parseObject(JSON.toJSONString(mdNew)), "update"));
        return mdNew;
    }

    @Override
    public String getMechanismGroupByApplication(String appCode) {
        // When an application has several groups, the code of whichever group the query returns
        // first is used. No group at all raises a BusinessException.
        List<MechanismGroup> mg = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(appCode),MechanismGroup.class);
        if(CollectionUtils.isEmpty(mg)){
            throw new BusinessException("Unable to obtain mechanism group information, please check!");
        }
        String mgCode = mg.get(0).getCode();
        return mgCode;
    }

    @Override
    public List<MechanismGroup> findMechanismGroupByApplication(String application) {
        return mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplication(application),MechanismGroup.class);
    }

    @Override
    public void insertMechanismGroup(MechanismGroup mechanismGroup) {
        // Inserts directly, with no existence check by code and no commit or operation record.
        mongoMultiVersionsRepositoryDecorator.insert(mechanismGroup);
    }

    @Override
    public List<MechanismGroup>  getMechanismGroup(String code) {
        // The argument is a data group code. Groups are selected by it through the DAO rather than
        // through the repository decorator.
        return mechanismGroupMongoDao.selectByDataGroupCode(code);
    }


}
