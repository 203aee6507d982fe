/*
 * Loads data descriptions and stores, deletes and looks up mechanism logic documents, plus
 * decision targets read from the knowledge-graph service. saveLogic gives the logic a code if it
 * has none and converts the loose logic payload into the business object chosen by the type
 * string, using cast. For drive logic with a schedule source, it also builds and saves a monitor
 * rule and its trigger action, then writes their ids back onto the logic before saving it.
 * saveLogic and deleteMechasnimLogic both add a CommitWrapper to CommitLocal and an
 * OperationRecordWrapper to RecordCommitLocal, alongside the @GitLabCommit and
 * @OperationRecordCommit annotations the methods carry.
 */
package com.drarenor.athena.service.mechanism.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.ServiceException;
import com.drarenor.athena.common.component.ComponentTypeEnum;
import com.drarenor.athena.datamap.common.FieldDescription;
import com.drarenor.athena.datamap.domain.core.DataDescription;
import com.drarenor.athena.datamap.monitorRule.MonitorRule;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.vo.CommonActionVo;
import com.drarenor.athena.dto.dao.DapResponse;
import com.drarenor.athena.mechanism.bo.ControlAbilityBO;
import com.drarenor.athena.mechanism.bo.DecisionAbilityBO;
import com.drarenor.athena.mechanism.bo.DriveAbilityBo;
import com.drarenor.athena.mechanism.bo.LimitAbilityBo;
import com.drarenor.athena.mechanism.bo.MechanismLogic;
import com.drarenor.athena.mechanism.widgets.SourceWidget;
import com.drarenor.athena.mechanism.widgets.config.DecisionTarget;
import com.drarenor.athena.mechanism.widgets.source.ScheduleSourceWidget;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.inner.DataPickService;
import com.drarenor.athena.service.inner.KgService;
import com.drarenor.athena.service.task.MonitorRuleService;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class MechanismLogicService {

    @Autowired
    MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    @Autowired
    DataPickService dataPickService;

    @Autowired
    KgService kgService;

    @Autowired
    MonitorRuleService monitorRuleService;

    @Autowired
    @Qualifier("actionServiceImpl")
    ActionService actionService;


    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * 获得所有数据描述
     * @return
     */
    public List<DataDescription> dataDescriptions(){
        // Applies no filter, so every stored description is returned in one list.
        return mongoTemplate.findAll(DataDescription.class);
    }

    /**
     * 获得单个数据的描述
     * @param dataCode
     * @return
     */
    public ApiDataFieldMetadataDTO getDataDescriptionStruct(String dataCode){
        DataDescription dataDescription = dataPickService.findBetter(dataCode, DataDescription.class);
        if(null != dataDescription
                && null != dataDescription.getDataStruct()){
            // mainData is the same object that getDataStruct returns, so the overrides below also
            // apply to the struct passed into the conversion.
            FieldDescription mainData = dataDescription.getDataStruct();
            // The main struct is reshaped as an array field keyed "data" and named after the
            // description, whatever it held before.
            mainData.setKey("data");
            mainData.setName(dataDescription.getName());
            mainData.setDataType("ARRAY");
            mainData.setComponentType("object");
            return MechanismGroupServiceImpl.fd2ApiDataFieldMetadataDTO(dataDescription.getDataStruct());
        }

        // Returned when the description or its struct is missing; saveLogic then leaves the
        // action's request parameters unchanged.
        return null;
    }

    /**
     * 保存能力的执行逻辑
     * @param dto
     */
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public void saveLogic(MechanismLogic dto){
        // The type alone selects the branch below; a null type makes the string switch throw
        // NullPointerException before anything is saved.
        String type = dto.getType();
        if(null == dto.getCode()){
            // For example type "MechanismDrive" gives a code like "MechanismDrive_" followed by 32
            // hex characters from uid().
            dto.setCode(type+"_"+uid());
        }

        switch (type){
            case "MechanismControl" -> {
                // Replaces the raw payload with the typed object, so the saved document holds the
                // converted form; a conversion failure surfaces as the ServiceException from cast.
                ControlAbilityBO controlBo = cast(dto.getLogic(), ControlAbilityBO.class);
                dto.setLogic(controlBo);
            }
            case "MechanismDecision" -> {
                DecisionAbilityBO decisionBo = cast(dto.getLogic(), DecisionAbilityBO.class);
                dto.setLogic(decisionBo);
                // Decision logic must carry a check source; without one the save is rejected.
                if(null == decisionBo.getCheckSource()){
                    throw new ServiceException(-1,"datasource is null");
                }
                if(StringUtils.isEmpty(decisionBo.getCheckSource().getCode())){
                    // A source without its own code inherits the logic's code.
                    decisionBo.getCheckSource().setCode(dto.getCode());
                }
            }
            case "MechanismLimit" -> {
                LimitAbilityBo limitBo = cast(dto.getLogic(), LimitAbilityBo.class);
                dto.setLogic(limitBo);
                log.info("MechanismLimit");
            }
            case "MechanismAssign" -> {
                // Assign logic is kept exactly as received, with no conversion.
                log.info("MechanismAssign");
            }
            case "MechanismDrive" -> {
                DriveAbilityBo driveBo = cast(dto.getLogic(), DriveAbilityBo.class);
                dto.setLogic(driveBo);
                SourceWidget sourceWidget = driveBo.getCheckSource();
                // Only schedule sources create a monitor rule and action; other source types are
                // just converted and saved.
                if(sourceWidget instanceof ScheduleSourceWidget scheduleSourceWidget){
                    //1.创建监控任务
                    MonitorRule monitorRule = scheduleSourceWidget.getMonitorRule();
                    monitorRule.setApplication(dto.getApplication());
                    // Code fallback order: the rule's own code, then the id already stored on the
                    // drive object, so a re-save keeps the same rule, and only then a fresh uid.
                    if(null == monitorRule.getCode()){
                        monitorRule.setCode(driveBo.getMonitorRuleId());
                    }
                    if(null == monitorRule.getCode()){
                        monitorRule.setCode(uid());
                    }
                    if(null == monitorRule.getName()){
                        // For example rule code "abc" gets the name "monitor_abc".
                        monitorRule.setName("monitor_"+monitorRule.getCode());
                    }
                    //如果有actionId,直接查找到，没有则构建
                    CommonActionVo commonAction = null;
                    // An existing action is reused only when an id is given and the lookup finds
                    // it; otherwise a new START_DATAEVENT action is built below.
                    if(null != driveBo.getActionId()){
                        commonAction = actionService.findActionByActionId(driveBo.getActionId(),null);
                    }
                    if(null == commonAction){
                        commonAction = new CommonActionVo();
                        commonAction.setLabel("StartDataEventAction");
                        commonAction.setType("START_DATAEVENT");
                        // A built action gets random action, data event and project codes, and
                        // these are copied back onto the drive object further down.
                        commonAction.setActionId(uid());
                        commonAction.setDataEventId(uid());
                        commonAction.setProjectCode(uid());
                        commonAction.setApplication(dto.getApplication());
                    }
                    // Links the rule to the action it should fire, whether the action was found or
                    // newly built.
                    monitorRule.setTriggerAction(commonAction.getActionId());

                    //sourceWidget拿到request_parameters
                    com.drarenor.athena.datamap.vo.CommonActionVo widgetAction = scheduleSourceWidget.getAction();

                    // Request parameters are set in order of increasing priority: the JSON string
                    // form first, then the object form, then the data description main struct.
                    // Each later source that is present overwrites the earlier one.
                    if(!StringUtils.isEmpty(widgetAction.getRequest_parametersStr())){
                        List<ApiDataFieldMetadataDTO> request_parameters = JSON.parseArray(widgetAction.getRequest_parametersStr(), ApiDataFieldMetadataDTO.class);
                        commonAction.setRequest_parameters(request_parameters);
                    }

                    if(null != widgetAction.getRequest_parameters()){

                        List<ApiDataFieldMetadataDTO> request_parameters = cast(widgetAction.getRequest_parameters(), List.class);
                        commonAction.setRequest_parameters(request_parameters);
                    }

                    //将请求参数设置为数据描述中的mainData
                    if(null != scheduleSourceWidget.getDataCode()){
                        ApiDataFieldMetadataDTO mainData = getDataDescriptionStruct(scheduleSourceWidget.getDataCode());
                        if(null != mainData){
                            // A fresh list makes the description's main struct the only request
                            // parameter.
                            commonAction.setRequest_parameters(new ArrayList<>());
                            commonAction.getRequest_parameters().add(mainData);
                        }
                    }

                    // The rule is converted to the Mongo domain type, then saved; the action is
                    // saved after it.
                    com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule domainRule = cast(monitorRule,com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule.class);
                    monitorRuleService.saveMonitorRule(domainRule);
                    actionService.saveAction(commonAction);
                    // Storing these ids on the drive object lets a later save reuse the rule and
                    // action, and lets deleteMechasnimLogic remove them.
                    driveBo.setMonitorRuleId(domainRule.getCode());
                    driveBo.setActionId(commonAction.getActionId());
                    driveBo.setProjectCode(commonAction.getProjectCode());
                }
                log.info("MechanismDrive");
            }
            default -> {
                // Any unlisted type is rejected here, before the logic document is written.
                throw new ServiceException(-1,"type error");
            }

        }

        boolean isUpdate = false;
        if(null == dto.getCode()){
            dto.setCode(DataPickService.uid());
        }else{
            // A stored document with the same code turns the save into an update: copying its id
            // makes save overwrite it rather than insert a second document.
            MechanismLogic existingLogic = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(dto.getCode())), MechanismLogic.class);
            if(null != existingLogic){
                isUpdate = true;
                dto.setId(existingLogic.getId());
            }
        }
        mongoUserRepositoryDecorator.save("mechanismLogic",dto);

        // The update flag chooses UPDATE or CREATE for the commit and "update" or "create" for the
        // operation record; the JSON round trip records a snapshot of the dto as saved.
        if(isUpdate){
            CommitLocal.add(new CommitWrapper(dto,dto.getApplication(), "mechanismLogic", DBType.MONGO, ActionType.UPDATE));
            RecordCommitLocal.add(new OperationRecordWrapper(dto.getApplication(), "mechanismLogic", JSON.parseObject(JSON.toJSONString(dto)), "update"));
        }else {
            CommitLocal.add(new CommitWrapper(dto,dto.getApplication(), "mechanismLogic", DBType.MONGO, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(dto.getApplication(), "mechanismLogic", JSON.parseObject(JSON.toJSONString(dto)), "create"));
        }

    }

    /**
     * 删除能力的执行逻辑
     * @param code
     * @return
     */
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public String deleteMechasnimLogic(String code){
        Query query = new Query();
        query.addCriteria(Criteria.where("code").is(code));
        // When no document has this code, nothing is removed or recorded, yet the code is still
        // returned.
        MechanismLogic logic = mongoUserRepositoryDecorator.findOne(query, MechanismLogic.class);
        if(null != logic){

            // Removes by the same query, so every document with this code goes, though only the
            // one loaded above is recorded.
            mongoUserRepositoryDecorator.remove(query, "mechanismLogic", MechanismLogic.class);

            // The records are built from the copy loaded before removal, since the stored document
            // no longer exists.
            CommitLocal.add(new CommitWrapper(logic,logic.getApplication(), "mechanismLogic", DBType.MONGO, ActionType.DELETE));
            RecordCommitLocal.add(new OperationRecordWrapper(logic.getApplication(), "mechanismLogic", JSON.parseObject(JSON.toJSONString(logic)), "delete"));
            //当存在任务调度事件时，需要删除时间调度
            if(ComponentTypeEnum.MechanismDrive.name().equals(logic.getType())){
                // Cleanup failures, including a ClassCastException when the stored logic is not a
                // DriveAbilityBo, are only logged, so the logic stays deleted even if its rule or
                // action remains.
                try{
                    DriveAbilityBo bo = (DriveAbilityBo)logic.getLogic() ;
                    monitorRuleService.deleteByCode(bo.getMonitorRuleId());
                    actionService.deleteActionByActionId(bo.getActionId());
                }catch (Exception e){
                    log.error(e.getMessage());
                }

            }


        }

        return code;


    }

    private <T> T cast(Object obj,Class<T> c){
        T t = null;
        try {
            // Any exception from the conversion is logged and turned into one generic
            // ServiceException, so callers see the same message for every format problem.
            t = dataPickService.convert(obj, c);
        }catch (Exception e){
            log.error(e.getMessage());
            throw new ServiceException(-1,"Incorrect data format, please check required items");
        }
        return t;
    }

    private String uid(){
        // Gives a random 32-character hex string, as the UUID without its four hyphens.
        return UUID.randomUUID().toString().replaceAll("-","");
    }

    /**
     * 通过taskCode查询告警规则（即执行计划）
     * @param taskCode
     * @return
     */
    public List<DecisionTarget> decisionTargets(String taskCode){

        //通过taskCode 查询告警规则（即执行计划）
        return getDecisionTargetsFromKg(taskCode);

    }

    /**
     * 通过图谱查询执行计划
     * @param code
     * @return
     */
    private List<DecisionTarget> getDecisionTargetsFromKg(String code){
        // Stays empty when the service returns null or a non-collection response.
        List<DecisionTarget> result = new ArrayList<>();
        DapResponse dapResponse = kgService.getResolvePlan(code);
        if(null != dapResponse && dapResponse.getResponse() instanceof Collection){
            Collection collection = (Collection) dapResponse.getResponse();
            for (Object obj:collection){
                DecisionTarget target = new DecisionTarget();
                // Each call gives every target a fresh random id, so ids are not stable between
                // calls for the same plan.
                target.setTargetId(DataPickService.uid());
                target.setTarget(obj);
                // Only map elements get a name, read from their "name" entry; other elements keep
                // the whole object as target with no name.
                if(obj instanceof Map){
                    Map mapObj = (Map)obj;
                    target.setName((String)mapObj.get("name"));
                }
                result.add(target);
            }

        }
        return result;
    }


}
