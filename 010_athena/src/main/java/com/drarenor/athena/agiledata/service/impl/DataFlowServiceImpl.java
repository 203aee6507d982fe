/*
 * Keeps data flows, which are graphs of nodes and links stored through DataFlowDao, and the Mongo
 * documents derived from them. Creating or updating a flow assigns its code and edit metadata,
 * makes node ids unique against other stored flows by rewriting the flow's serialized JSON, and
 * for flows with status 2 rebuilds action metadata, field relations and, when a metric trigger
 * code is given, a standard parameter mapping. A rename is pushed into scene triggers and screen
 * section configs that point at the flow code. Deletion refuses flows that scenes or screens
 * reference or that are locked, then removes the flow, its derived documents and its auth entries.
 * Copying, templating and model id or app code changes work by serializing to JSON text, replacing
 * strings and parsing back.
 */
package com.drarenor.athena.agiledata.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.constant.ViewTypeEnum;
import com.drarenor.athena.agiledata.dao.DataFlowDao;
import com.drarenor.athena.agiledata.dao.SceneTriggerDao;
import com.drarenor.athena.agiledata.dao.StandardParamsDao;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowLink;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowNode;
import com.drarenor.athena.agiledata.domain.dataFlow.MetricNodeConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.NodeConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.OutputConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.StandardParameterMapping;
import com.drarenor.athena.agiledata.domain.dataPermission.DataPermissionApply;
import com.drarenor.athena.agiledata.domain.metric.MetricConfig;
import com.drarenor.athena.agiledata.domain.metric.MetricOutputField;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BaseFieldInfo;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BasicConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.CalculateConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ColumnConf;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ColumnFieldInfoNew;
import com.drarenor.athena.agiledata.domain.sceneTrigger.DataTypeField;
import com.drarenor.athena.agiledata.domain.sceneTrigger.DefaultConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.FilterConditions;
import com.drarenor.athena.agiledata.domain.sceneTrigger.Measure;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ProductLine;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ShowConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ShowData;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ShowRule;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SortConfig;
import com.drarenor.athena.agiledata.domain.screen.FilterBasicConfig;
import com.drarenor.athena.agiledata.domain.screen.SectionConfig;
import com.drarenor.athena.agiledata.domain.standardParams.StandardParams;
import com.drarenor.athena.agiledata.dto.CopyDataRequest;
import com.drarenor.athena.agiledata.dto.DealHistoryDataRequest;
import com.drarenor.athena.agiledata.dto.dataFlow.CheckTriggerConfigExistInPullingResp;
import com.drarenor.athena.agiledata.dto.dataFlow.CopyAsTemplateRequest;
import com.drarenor.athena.agiledata.dto.dataFlow.DataFlowListVo;
import com.drarenor.athena.agiledata.dto.dataFlow.DataFlowsByPageRequest;
import com.drarenor.athena.agiledata.dto.dataFlow.DataFlowsByPageResponse;
import com.drarenor.athena.agiledata.dto.dataFlow.FilterConditionDto;
import com.drarenor.athena.agiledata.dto.dataFlow.ModelIdCheckRequest;
import com.drarenor.athena.agiledata.dto.dataFlow.NodeCopyCheckRequest;
import com.drarenor.athena.agiledata.dto.dataFlow.PullingParamsCheckRequest;
import com.drarenor.athena.agiledata.enums.LockStatusEnum;
import com.drarenor.athena.agiledata.enums.RequestTypeEnum;
import com.drarenor.athena.agiledata.http.BmdServiceApiHelper;
import com.drarenor.athena.agiledata.http.OperatePlatformApiServiceHelper;
import com.drarenor.athena.agiledata.listener.authremovelistener.AuthRemoveEvent;
import com.drarenor.athena.agiledata.listener.authremovelistener.AuthRemovePublisher;
import com.drarenor.athena.agiledata.service.AgileApplicationService;
import com.drarenor.athena.agiledata.service.DataFlowService;
import com.drarenor.athena.agiledata.service.DataPermissionService;
import com.drarenor.athena.agiledata.service.impl.generateAction.AbstractGenerateActionData;
import com.drarenor.athena.agiledata.service.impl.generateAction.GenarateActionDataStrategyFactory;
import com.drarenor.athena.agiledata.utils.CodeGenerateUtil;
import com.drarenor.athena.agiledata.utils.CodeUniqueCheck;
import com.drarenor.athena.agiledata.utils.DataTimeWordCheckUtil;
import com.drarenor.athena.agiledata.utils.MetricUtil;
import com.drarenor.athena.agiledata.utils.ProductLineUtil;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataAgileDTO;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MetricCheckField;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class DataFlowServiceImpl implements DataFlowService {

    @Resource
    private DataFlowDao dataFlowDao;

    @Resource
    private SceneTriggerDao sceneTriggerDao;

    /**
     * Reads, inserts and removes the multi-version documents derived from a flow: ActionMetaData,
     * ActionFieldRelation and StandardParameterMapping, matched by dataFlowCode, code or actionId.
     */
    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Used here only to remove documents from the compiledAction and compiledDataField
     * collections, matched by content.dataFlowCode or by actionId.
     */
    @Resource
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private TenantService tenantService;

    @Resource
    private DataPermissionService dataPermissionService;

    @Resource
    private ActionMetadataMongoDao actionMetadataMongoDao;

    @Autowired
    private TranslateService translateService;

    @Autowired
    private CodeUniqueCheck codeUniqueCheck;

    @Autowired
    private BmdServiceApiHelper bmdServiceApiHelper;

    @Resource
    private StandardParamsDao standardParamsDao;

    @Autowired
    private AgileApplicationService applicationService;

    @Autowired
    private ProductLineUtil productLineUtil;

    @Autowired
    private OperatePlatformApiServiceHelper operatePlatformApiServiceHelper;

    @Autowired
    private AuthRemovePublisher authRemovePublisher;


    @Override
    @OperationRecordCommit
    public DataFlow createOrUpdate(DataFlow dataFlow) {
        //创建或者更新的维度区分标准,取决于dataFlow是否有code值
        String code = dataFlow.getCode();
        // One Date object serves as both create and edit date, so a new flow starts with equal
        // createDate and editDate.
        Date date = new Date();
        UserPO user = UserHelper.getCurrentUser();
        // The display name is nick name followed by login name in parentheses; for example nick
        // "Ann" and name "ann01" give "Ann(ann01)".
        String userName = user.getNickName() + "(" + user.getName() + ")";
        if (StringUtils.isEmpty(dataFlow.getDataFlowName())) {
            throw new BusinessException("The name of dataflow cannot be null.");
        }
        DataFlow flow;
        // The uniqueness check runs first because it can return a new parsed copy, and every
        // setter below must then act on that copy (flow), not on the argument.
        if (StringUtils.isEmpty(code)) {
            //check nodeId is unique or not
            flow = nodeIdUniqueCheck(dataFlow);
            //没有code就认为是创建，需要去生成code
            code = CodeGenerateUtil.generateCode("D");
            //确认code的唯一性
            code = codeUniqueCheck.codeUniqueCheck("D", code, dataFlowDao);
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            flow.setTenantId(tenantId);
            flow.setCode(code);
            flow.setCreateBy(userName);
            flow.setCreateDate(date);
            flow.setEditDate(date);
            flow.setEditBy(userName);
            productLineUtil.processProductLine(flow);
            // Model id conversion runs only when a tenant was resolved from the token;
            // modelIdChange takes and returns a list, so the single flow is wrapped and its first
            // result replaces flow.
            if (StringUtils.isNotEmpty(flow.getTenantId())) {
                List<DataFlow> dataFlows = new ArrayList<>();
                dataFlows.add(flow);
                List<DataFlow> modelChangedFlows = applicationService.modelIdChange(dataFlows, UserHelper.getCurrentIamToken());
                flow = modelChangedFlows.get(0);
            }
            // The code must already be set here, since syncActionData returns at once for a flow
            // without a code; the derived action documents are written before the flow itself is
            // inserted.
            if (flow.getStatus() == 2) {
                this.syncActionData(flow, null);
            }
            dataFlowDao.insertWithLog(flow);
            RecordCommitLocal.add(new OperationRecordWrapper(flow.getApplication(), "agiledata_data_flow",
                    JSON.parseObject(JSON.toJSONString(flow)), "create"));
        } else {
            //有就是更新
            DataFlow dflow = dataFlowDao.getDataFlow(code);
            if (Objects.isNull(dflow)) {
                throw new BusinessException("This dataflow does not exist");
            }
            // A locked flow can be updated only when the user holds a passed DATA_EDIT record for
            // this code whose validPeriod, parsed as "yyyy-MM-dd HH:mm:ss", is later than now. A
            // record with an empty validPeriod counts as expired, and a value in another format
            // makes LocalDateTime.parse throw.
            if (LockStatusEnum.LOCK.getCode().equals(dflow.getLockStatus())) {
                List<DataPermissionApply> passDatas = dataPermissionService.getPassRecord(dataFlow.getApplication(),
                        Arrays.asList(code), RequestTypeEnum.DATA_EDIT.getCode());
                if (CollectionUtils.isEmpty(passDatas)) {
                    throw new BusinessException("数据已被锁定，请先申请编辑权限或申请解锁。");
                }
                List<DataPermissionApply> validDatas = passDatas.stream().filter(x -> {
                    if (StringUtils.isNotEmpty(x.getValidPeriod())) {
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                        LocalDateTime dateTime = LocalDateTime.parse(x.getValidPeriod(), formatter);
                        return dateTime.isAfter(LocalDateTime.now());
                    } else {
                        return false;
                    }
                }).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(validDatas)) {
                    throw new BusinessException("数据已被锁定，请先申请编辑权限或申请解锁。");
                }
            }
            // A stored flow with status 1 gets the full check of every node id, as on create; the
            // check that follows looks only at node ids the stored flow does not already have.
            if (dflow.getStatus() == 1) {
                dataFlow = nodeIdUniqueCheck(dataFlow);
            }
            if (StringUtils.isEmpty(dataFlow.getDataFlowName())) {
                throw new BusinessException("The name of dataflow cannot be null.");
            }
            flow = nodeIdUniqueCheckForUpdate(dataFlow, dflow);
            // Copying the stored objectId makes save overwrite the existing document instead of
            // adding a new one.
            flow.setObjectId(dflow.getObjectId());
            flow.setEditBy(userName);
            flow.setEditDate(date);
            if (flow.getStatus() == 2) {
                //同步action数据
                this.syncActionData(flow, null);
            }
            productLineUtil.processProductLine(flow);
            //更新
            dataFlowDao.save(flow);
            // Rename propagation runs only when the name changed, and it takes the "dataFlowName"
            // entry of the flow's lang map as the multi-language name to write into scenes and
            // screens.
            if (!StringUtils.equals(flow.getDataFlowName(), dflow.getDataFlowName())) {
                syncFlowName(code, flow.getDataFlowName(), (MultiLanguageDTO) flow.getLang().get("dataFlowName"));
            }
            // The update record is built from dataFlow, the request after any full node id
            // rewrite, not from flow, the object that was saved.
            RecordCommitLocal.add(new OperationRecordWrapper(flow.getApplication(), "agiledata_data_flow",
                    JSON.parseObject(JSON.toJSONString(dataFlow)), "update"));
        }
        return flow;
    }

    /**
     * Works in two passes: scene triggers whose showData holds an element bound to this code, then
     * every trigger whose viewType is "screen". In the first pass the trigger is saved once for
     * each matching ShowData, so a scene with two entries bound to the code is saved twice.
     */
    private void syncFlowName(String code, String dataFlowName, MultiLanguageDTO nameLang) {
        //1.修改场景数据
        Criteria criteria = new Criteria();
        criteria.and("showData").elemMatch(Criteria.where("basicConfig.dataFlowCode").is(code));
        List<SceneTrigger> scenes = sceneTriggerDao.find(new Query(criteria));
        if (!CollectionUtils.isEmpty(scenes)) {
            for (SceneTrigger trigger : scenes) {
                List<ShowData> showData = trigger.getShowData();
                for (ShowData data : showData) {
                    if (code.equals(data.getBasicConfig().getDataFlowCode())) {
                        data.getBasicConfig().setDataFlowName(dataFlowName);
                        data.getBasicConfig().getLang().put("dataFlowName", nameLang);
                        sceneTriggerDao.save(trigger);
                    }
                }
            }
        }
        //大屏数据处理
        Query query = new Query();
        query.addCriteria(Criteria.where("viewType").is("screen"));
        List<SceneTrigger> triggers = sceneTriggerDao.find(query);
        processResults(triggers, code, dataFlowName, nameLang);
    }

    /**
     * Each screen trigger is expected to carry a bigScreen object; a trigger is written back only
     * when processFlowName reports at least one change in its section tree.
     */
    private void processResults(List<SceneTrigger> triggers, String code, String dataFlowName, MultiLanguageDTO nameLang) {
        for (SceneTrigger trigger : triggers) {
            List<SectionConfig> sectionConfigs = trigger.getBigScreen().getSectionConfigs();
            int initValue = 0;
            int needSave = processFlowName(sectionConfigs, code, dataFlowName, nameLang, initValue);
            if (needSave > 0) {
                sceneTriggerDao.save(trigger);
            }
        }
    }

    /**
     * Recursively renames sections and their filter configs bound to the code and returns the
     * running count of changes. The count is passed in and returned because an int argument cannot
     * be updated by the callee. Example: a section whose flowCode matches, with one matching
     * filter and one sub-section whose flowCode matches, turns 0 into 3.
     */
    private int processFlowName(List<SectionConfig> sectionConfigs, String code, String dataFlowName, MultiLanguageDTO nameLang, int initValue) {
        if (!CollectionUtils.isEmpty(sectionConfigs)) {
            for (SectionConfig sectionConfig : sectionConfigs) {
                if (code.equals(sectionConfig.getFlowCode())) {
                    sectionConfig.setFlowName(dataFlowName);
                    sectionConfig.getLang().put("flowName", nameLang);
                    initValue++;
                }
                List<FilterBasicConfig> filterConfigs = sectionConfig.getFilterConfigs();
                if (!CollectionUtils.isEmpty(filterConfigs)) {
                    for (FilterBasicConfig filterConfig : filterConfigs) {
                        if (code.equals(filterConfig.getFlowCode())) {
                            filterConfig.setFlowName(dataFlowName);
                            filterConfig.getLang().put("flowName", nameLang);
                            initValue++;
                        }
                    }
                }
                if (!CollectionUtils.isEmpty(sectionConfig.getSubSections())) {
                    initValue = processFlowName(sectionConfig.getSubSections(), code, dataFlowName, nameLang, initValue);
                }
            }
        }
        return initValue;
    }

    /**
     * For each scene, gathers the field names that the scene's ShowData for this flow code uses:
     * dimensions, distinct fields, filter operands, measure sources, expression operands, sort
     * fields, columns and show rules. It then drops names the scene derives itself (measure
     * aliases and calculated fields) and reports every remaining name that is not among the pulled
     * field names. The result has one entry per missing field per scene, labelled with the scene's
     * code, name, status and multi-language name.
     */
    private List<CheckTriggerConfigExistInPullingResp> checkTriggerConfigExistInPulling(List<FilterConditionDto> dataNames, List<SceneTrigger> sceneTriggers, String code) {
        List<String> names = dataNames.stream().map(ApiDataFieldMetadataDTO::getData_name).collect(Collectors.toList());
        List<CheckTriggerConfigExistInPullingResp> respList = new ArrayList<>();
        for (SceneTrigger sceneTrigger : sceneTriggers) {
            List<String> fields = new ArrayList<>();
            List<String> needRemove = new ArrayList<>();
            List<ShowData> showDatas = sceneTrigger.getShowData();
            List<ShowData> showDataList = showDatas.stream().filter(e -> StringUtils.equals(e.getBasicConfig().getDataFlowCode(), code)).collect(Collectors.toList());
            // Only the first ShowData bound to the code is checked; the scenes passed in come from
            // a query on that code, so each has at least one such entry when the data agrees with
            // the query.
            ShowData showData = showDataList.get(0);
            BasicConfig basicConfig = showData.getBasicConfig();
            if (Objects.nonNull(basicConfig.getDimension())) {
                fields.add(basicConfig.getDimension().getData_name());
            }
            if (!CollectionUtils.isEmpty(basicConfig.getDimensions())) {
                fields.addAll(basicConfig.getDimensions().stream().map(BaseFieldInfo::getData_name).collect(Collectors.toList()));
            }
            DefaultConfig defaultConfig = showData.getDefaultConfig();
            if (Objects.nonNull(defaultConfig)) {
                List<DataTypeField> distinctFields = defaultConfig.getDistinctFields();
                if (!CollectionUtils.isEmpty(distinctFields)) {
                    fields.addAll(distinctFields.stream().map(BaseFieldInfo::getData_name).collect(Collectors.toList()));
                }
                FilterConditions filter = defaultConfig.getFilter();
                if (Objects.nonNull(filter)) {
                    getFieldsFromFilters(filter, fields);
                }
                List<DataTypeField> dimensions = defaultConfig.getDimension();
                if (!CollectionUtils.isEmpty(dimensions)) {
                    fields.addAll(dimensions.stream().map(BaseFieldInfo::getData_name).collect(Collectors.toList()));
                }
                List<Measure> measures = defaultConfig.getMeasure();
                if (!CollectionUtils.isEmpty(measures)) {
                    fields.addAll(measures.stream().map(Measure::getAggregationField).collect(Collectors.toList()));
                    for (Measure m : measures) {
                        // A measure whose data_name differs from its aggregationField is an alias
                        // made by the scene. For example, data_name "total" aggregating "amount"
                        // keeps "amount" as a required field and puts "total" in needRemove.
                        if (StringUtils.equals(m.getData_name(), m.getAggregationField())) {
                            continue;
                        }
                        needRemove.add(m.getData_name());
                    }
                }
                List<CalculateConfig> calculations = defaultConfig.getCalculation();
                if (!CollectionUtils.isEmpty(calculations)) {
                    for (CalculateConfig calculateConfig : calculations) {
                        // Operands are taken from the innermost parentheses of each non-empty
                        // expression via getFieldsFromExpression and must be present in the pulled
                        // data.
                        String expression = calculateConfig.getExpression();
                        if (StringUtils.isEmpty(expression)) {
                            continue;
                        }
                        if (StringUtils.isNotEmpty(expression)) {
                            fields.addAll(getFieldsFromExpression(expression));
                        }
                    }
                    for (CalculateConfig calculateConfig : calculations) {
                        String exp = calculateConfig.getExpression();
                        if (StringUtils.isEmpty(exp)) {
                            continue;
                        }
                        // This second pass reduces the expression to bare operands to see whether
                        // the calculated field's own name appears among them. Example: "$(a)+$(b)"
                        // with data_name "c" becomes "a+b", then "a,b", giving ["a","b"]; "c" is
                        // absent, so "c" is a derived name and goes into needRemove.
                        exp = exp.replace("FormatDate", "");
                        exp = exp.replace("Precision", "");
                        exp = exp.replace("DateDiffInDays", "");
                        exp = exp.replace("DateDiffWithNowInDays", "");
                        exp = exp.replace("$", "");
                        exp = exp.replace("|", "");
                        exp = exp.replaceAll("\\s*", "");
                        exp = exp.replaceAll("\\(", "");
                        exp = exp.replaceAll("\\)", "");
                        exp = exp.replaceAll("\"", "");
                        // Each arithmetic operator turns into a comma so that splitting on commas
                        // leaves the operand names.
                        String special = "+-*/÷×";
                        StringBuilder newFields = new StringBuilder();
                        char[] newCharArray = exp.toCharArray();
                        for (int i = 0; i < newCharArray.length; i++) {
                            if (!special.contains(String.valueOf(newCharArray[i]))) {
                                newFields.append(newCharArray[i]);
                            } else {
                                newFields.append(",");
                            }
                        }
                        String newFieldStr = newFields.toString();
                        String[] split = newFieldStr.split(",");
                        List<String> fieldList = new ArrayList<>(Arrays.asList(split));
                        if (fieldList.contains(calculateConfig.getData_name())) {
                            continue;
                        }
                        needRemove.add(calculateConfig.getData_name());
                    }

                }
                List<SortConfig> sortConfigs = defaultConfig.getSortConfig();
                if (!CollectionUtils.isEmpty(sortConfigs)) {
                    fields.addAll(sortConfigs.stream().map(SortConfig::getField).collect(Collectors.toList()));
                }
                ColumnConf columnConf = defaultConfig.getColumnConf();
                if (Objects.nonNull(columnConf)) {
                    List<String> columnFields = columnConf.getFields();
                    if (!CollectionUtils.isEmpty(columnFields)) {
                        // "lineNumber" is a display column, not a pulled field, so it is removed;
                        // removeIf here changes the scene's own column list in memory.
                        columnFields.removeIf(e -> StringUtils.equals(e, "lineNumber"));
                        fields.addAll(columnFields);
                    }
                    List<ColumnFieldInfoNew> fieldInfos = columnConf.getFieldInfos();
                    if (!CollectionUtils.isEmpty(fieldInfos)) {
                        List<String> fieldList = fieldInfos.stream().map(ColumnFieldInfoNew::getData_name).collect(Collectors.toList());
                        fieldList.removeIf(e -> StringUtils.equals(e, "lineNumber"));
                        fields.addAll(fieldList);
                    }
                }
            }
            ShowConfig showConfig = showData.getShowConfig();
            if (Objects.nonNull(showConfig)) {
                List<ShowRule> showRules = showConfig.getShowRules();
                if (!CollectionUtils.isEmpty(showRules)) {
                    for (ShowRule rule : showRules) {
                        if (StringUtils.isNotEmpty(rule.getData_name())) {
                            fields.add(rule.getData_name());
                        }
                        if (!CollectionUtils.isEmpty(rule.getDataFields())) {
                            fields.addAll(rule.getDataFields().stream().map(BaseFieldInfo::getData_name).collect(Collectors.toList()));
                        }
                    }
                }
            }
            // Names are de-duplicated, derived names are removed, and only what is left is
            // compared with the request's data names.
            if (!CollectionUtils.isEmpty(fields)) {
                List<String> distinced = fields.stream().distinct().collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(needRemove)) {
                    List<String> collect = needRemove.stream().distinct().collect(Collectors.toList());
                    distinced.removeIf(collect::contains);
                }
                List<String> notIn = distinced.stream().filter(e -> !names.contains(e)).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(notIn)) {
                    for (String notInField : notIn) {
                        CheckTriggerConfigExistInPullingResp resp = new CheckTriggerConfigExistInPullingResp();
                        resp.setData_name(notInField);
                        resp.setSceneCode(sceneTrigger.getCode());
                        resp.setSceneName(sceneTrigger.getName());
                        resp.setStatus(sceneTrigger.getBasicInfo().getStatus());
                        Map<String, MultiLanguageDTO> lang = new HashMap<>();
                        MultiLanguageDTO sceneLang = sceneTrigger.getLang().get("name");
                        lang.put("sceneName", sceneLang);
                        resp.setLang(lang);
                        respList.add(resp);
                    }

                }
            }

        }

        return respList;

    }

    /**
     * Returns the text of each parenthesised group that holds no nested parentheses, in order. For
     * example "Precision($(qty)*$(price),2)" gives ["qty","price"]; the outer group contains
     * parentheses, so it is not matched.
     */
    private List<String> getFieldsFromExpression(String expression) {
        Pattern pattern = Pattern.compile("\\(([^()]+)\\)");
        Matcher matcher = pattern.matcher(expression);
        List<String> contents = new ArrayList<>();
        while (matcher.find()) {
            contents.add(matcher.group(1));
        }
        return contents;
    }

    /**
     * Walks a filter tree depth first and appends field names to the shared list. The left side is
     * a field whenever non-empty; the right side counts as a field, cast to String, unless the
     * condition type is "constant" or "commonvar"; nested items recurse.
     */
    private void getFieldsFromFilters(FilterConditions filter, List<String> fields) {
        if (StringUtils.isNotEmpty(filter.getLeft())) {
            fields.add(filter.getLeft());
        }
        if (Objects.nonNull(filter.getRight())) {
            if (!"constant".equals(filter.getType()) && !"commonvar".equals(filter.getType())) {
                fields.add((String) filter.getRight());
            }
        }
        if (!CollectionUtils.isEmpty(filter.getItems())) {
            for (FilterConditions condition : filter.getItems()) {
                getFieldsFromFilters(condition, fields);
            }
        }

    }

    /**
     * Checks only node ids added by this update against other stored flows. When querySameNodeIds
     * returns flows holding a new id, the last 8 characters of that id are replaced throughout the
     * serialized flow with random characters, so nodes, links and configs stay consistent. The
     * result is parsed and checked again until no new id collides. Node ids are expected to be at
     * least 8 characters long.
     */
    private DataFlow nodeIdUniqueCheckForUpdate(DataFlow dataFlow, DataFlow dflow) {
        List<DataFlowNode> nodes = dataFlow.getDataFlowConfig().getNodes();
        List<String> updateNodeIds = nodes.stream().map(DataFlowNode::getNodeId).collect(Collectors.toList());
        List<DataFlowNode> oldNodes = dflow.getDataFlowConfig().getNodes();
        List<String> oldNodeIds = oldNodes.stream().map(DataFlowNode::getNodeId).collect(Collectors.toList());
        List<String> newNodeIds = new ArrayList<>();
        for (String nodeId : updateNodeIds) {
            if (!oldNodeIds.contains(nodeId)) {
                newNodeIds.add(nodeId);
            }
        }
        if (CollectionUtils.isEmpty(newNodeIds)) {
            return dataFlow;
        }
        List<DataFlow> dataFlows = dataFlowDao.querySameNodeIds(newNodeIds);
        String dataFlowStr = JSON.toJSONString(dataFlow);
        if (CollectionUtils.isEmpty(dataFlows)) {
            return dataFlow;
        }
        for (DataFlow df : dataFlows) {
            List<String> ids = df.getDataFlowConfig().getNodes().stream().map(DataFlowNode::getNodeId).collect(Collectors.toList());
            for (String id : ids) {
                if (newNodeIds.contains(id)) {
                    String substring = id.substring(id.length() - 8);
                    // replaceAll treats the suffix as a regular expression and changes every
                    // occurrence in the JSON text; each call draws a new random 8-character value.
                    dataFlowStr = dataFlowStr.replaceAll(substring, CodeGenerateUtil.createRandomCharData(8));
                }
            }
        }
        return nodeIdUniqueCheckForUpdate((DataFlow) JSONObject.parseObject(dataFlowStr, DataFlow.class), dflow);
    }

    /**
     * Same rewrite loop as nodeIdUniqueCheckForUpdate, but it checks every node id of the flow;
     * create and updates of status-1 flows use it. It returns the argument unchanged when the
     * query finds nothing, otherwise a newly parsed flow.
     */
    private DataFlow nodeIdUniqueCheck(DataFlow dataFlow) {
        List<DataFlowNode> nodes = dataFlow.getDataFlowConfig().getNodes();
        List<String> nodeIds = nodes.stream().map(DataFlowNode::getNodeId).collect(Collectors.toList());
        List<DataFlow> dataFlows = dataFlowDao.querySameNodeIds(nodeIds);
        String dataFlowStr = JSON.toJSONString(dataFlow);
        if (CollectionUtils.isEmpty(dataFlows)) {
            return dataFlow;
        }
        for (DataFlow df : dataFlows) {
            List<String> ids = df.getDataFlowConfig().getNodes().stream().map(DataFlowNode::getNodeId).collect(Collectors.toList());
            for (String id : ids) {
                if (nodeIds.contains(id)) {
                    String substring = id.substring(id.length() - 8);
                    dataFlowStr = dataFlowStr.replaceAll(substring, CodeGenerateUtil.createRandomCharData(8));
                }
            }
        }
        return nodeIdUniqueCheck((DataFlow) JSONObject.parseObject(dataFlowStr, DataFlow.class));
    }

    @Override
    public DataFlow queryByCode(String code) {
        return dataFlowDao.getDataFlow(code);
    }

    @Override
    public List<DataFlow> queryByCodeList(List<String> codeList) {
        List<DataFlow> dataFlowList = dataFlowDao.find(new Query(Criteria.where("code").in(codeList)));
        return dataFlowList;
    }

    /**
     * Returns the request and response fields of the action generated for the flow's first
     * DATA_PULLING node, keyed "requestParameter" and "responseParameter", or an empty map when
     * that action does not exist. The flow must contain a DATA_PULLING node. Fields get
     * is_standard flags for the flow's application and a name and lang derived from their
     * description.
     */
    @Override
    public Map<String, Object> getPullingDataParams(String code) {
        DataFlow dataFlow = dataFlowDao.getDataFlow(code);
        if (Objects.isNull(dataFlow)) {
            throw new BusinessException("Dataflow does not exist,code:" + code);
        }
        DataFlowConfig dataFlowConfig = dataFlow.getDataFlowConfig();
        List<DataFlowNode> nodes = dataFlowConfig.getNodes();
        List<DataFlowNode> pulling = nodes.stream().filter(e -> StringUtils.equals(e.getNodeType(), "DATA_PULLING")).collect(Collectors.toList());
        DataFlowNode dataFlowNode = pulling.get(0);
        ActionMetaData action = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("actionId").is(dataFlowNode.getNodeId())), ActionMetaData.class);
        if (Objects.isNull(action)) {
            return new HashMap<>();
        }
        Map<String, Object> result = new HashMap<>();
        List<ApiDataFieldMetadataDTO> reqFields = new ArrayList<>();
        List<ApiDataFieldMetadataDTO> resFields = new ArrayList<>();
        ApiDataFieldMetadataDTO dto = action.getRequest_parameters().get(0);
        // When the first request parameter is an object, the child fields of it and of the
        // response object are returned; otherwise the parameter and the response object themselves
        // are returned as one-element lists.
        if (StringUtils.equals("object", dto.getData_type())) {
            reqFields = dto.getField();
            resFields = action.getResponse_object().getField();
        } else {
            reqFields.add(dto);
            resFields.add(action.getResponse_object());
        }
        checkAndSetStandardFlag(reqFields, dataFlow.getApplication());
        checkAndSetStandardFlag(resFields, dataFlow.getApplication());
        this.multiLanguageProcess(reqFields);
        this.multiLanguageProcess(resFields);
        result.put("requestParameter", reqFields);
        result.put("responseParameter", resFields);
        return result;
    }

    /**
     * Deep-copies a stored flow through JSON, gives it a new "D" code, new node ids, the current
     * tenant and user, status 1 and the unlocked state, and renames it. Without a requested name
     * the old name plus a fixed suffix is used, translated through translateService; otherwise the
     * request's name and its lang "name" entry are used. The first DATA_PULLING node receives the
     * same name, so the flow must contain one. A paste copy (isPasteCopy true) is returned without
     * being stored.
     */
    @Override
    public DataFlow copyDataFlow(CopyDataRequest request) {
        DataFlow dataFlow = dataFlowDao.getDataFlow(request.getCode());
        if (Objects.isNull(dataFlow)) {
            throw new BusinessException("Dataflow does not exist,code:" + request.getCode());
        }
        List<DataFlowNode> nodes = dataFlow.getDataFlowConfig().getNodes();
        Map<String, String> nodeId = new HashMap<>();
        for (DataFlowNode node : nodes) {
            String oldNodeId = node.getNodeId();
            // The old-to-new id map is built from the stored nodes before copying; it is applied
            // to the copy's serialized text further down.
            String newNodeId = CodeGenerateUtil.getNewNodeId(node.getNodeType(), oldNodeId);
            nodeId.put(oldNodeId, newNodeId);
        }
        DataFlow copy = (DataFlow) JSONObject.parseObject(JSON.toJSONString(dataFlow), DataFlow.class);
        Date date = new Date();
        UserPO user = UserHelper.getCurrentUser();
        String userName = user.getNickName() + "(" + user.getName() + ")";
        String newCode = CodeGenerateUtil.generateCode("D");
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        copy.setTenantId(tenantId);
        copy.setCode(newCode);
        copy.setCreateBy(userName);
        copy.setCreateDate(date);
        copy.setEditDate(date);
        copy.setEditBy(userName);
        Map<String, MultiLanguageDTO> lang = copy.getLang();
        List<DataFlowNode> dataPulling = copy.getDataFlowConfig().getNodes().stream().filter(e -> StringUtils.equals(e.getNodeType(), "DATA_PULLING")).collect(Collectors.toList());
        String newFlowName;
        if (StringUtils.isEmpty(request.getName())) {
            newFlowName = copy.getDataFlowName() + "_副本";
            Map<String, Map<String, String>> dataFlowName = translateService.getTranslateLang(newFlowName, "dataFlowName");
            lang.put("dataFlowName", JSONObject.parseObject(JSON.toJSONString(dataFlowName.get("dataFlowName")), MultiLanguageDTO.class));
            dataPulling.get(0).getNodeConfig().getLang().put("name", JSONObject.parseObject(JSON.toJSONString(dataFlowName.get("dataFlowName")), MultiLanguageDTO.class));
        } else {
            newFlowName = request.getName();
            lang.put("dataFlowName", JSONObject.parseObject(JSON.toJSONString(request.getLang().get("name")), MultiLanguageDTO.class));
            dataPulling.get(0).getNodeConfig().getLang().put("name", JSONObject.parseObject(JSON.toJSONString(request.getLang().get("name")), MultiLanguageDTO.class));

        }
        copy.setDataFlowName(newFlowName);
        copy.setLang(lang);
        dataPulling.get(0).getNodeConfig().setName(newFlowName);

        //新建状态
        copy.setStatus(1);
        // Clearing objectId makes insertWithLog create a new document instead of touching the
        // source flow.
        copy.setObjectId(null);
        copy.setLockStatus(LockStatusEnum.UNLOCK.getCode());
        String flowStr = JSON.toJSONString(copy);
        // Each old node id is replaced as a regular expression throughout the JSON text, so links
        // and configs that mention it follow the node; HashMap iteration order decides which
        // replacement runs first.
        for (Map.Entry<String, String> entry : nodeId.entrySet()) {
            flowStr = flowStr.replaceAll(entry.getKey(), entry.getValue());
        }
        DataFlow result = JSON.parseObject(flowStr, DataFlow.class);
        if (!Boolean.TRUE.equals(request.getIsPasteCopy())) {
            dataFlowDao.insertWithLog(result);
        }
        return result;
    }

    /**
     * Re-syncs and re-saves every flow of the application with status 2 through saveDataFlows.
     */
    @Override
    public void saveAll(String application) {
        List<DataFlow> dataFlows = dataFlowDao.find(new Query(Criteria.where("application").is(application).and("status").is(2)));
        this.saveDataFlows(dataFlows);
    }

    /**
     * For each field with a description, copies the description's zh_CN text into name and sets
     * lang to a new map holding the description under "name"; fields without a description are
     * left as they are.
     */
    private void multiLanguageProcess(List<ApiDataFieldMetadataDTO> fields) {
        for (ApiDataFieldMetadataDTO dto : fields) {
            MultiLanguageDTO description = dto.getDescription();
            if (Objects.nonNull(description)) {
                dto.setName(description.getZh_CN() == null ? null : description.getZh_CN());
                Map<String, MultiLanguageDTO> lang = new HashMap<>();
                lang.put("name", description);
                dto.setLang(lang);
            }

        }
    }

    /**
     * Rebuilds the documents derived from a flow: it removes the flow's ActionMetaData for its
     * application, lets the strategy for each node's config type write that node's action, then
     * rebuilds field relations. When a metric trigger code is given and the flow has outputs, it
     * also rebuilds the StandardParameterMapping stored under that code. Relations must follow the
     * actions because syncActionFieldRelation looks up each linked node's ActionMetaData.
     */
    @Override
    public void syncActionData(DataFlow dataFlow, String code) {
        DataFlowConfig dataFlowConfig = dataFlow.getDataFlowConfig();
        List<DataFlowNode> nodes = dataFlowConfig.getNodes();
        List<DataFlowLink> links = dataFlowConfig.getLinks();
        if (StringUtils.isEmpty(dataFlow.getCode())) {
            return;
        }
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("dataFlowCode").is(dataFlow.getCode()).and("application").is(dataFlow.getApplication())), ActionMetaData.class);
        for (DataFlowNode node : nodes) {
            String type = node.getNodeConfig().getType();
            // The strategy factory must return a strategy for each node config type; its result is
            // used without a null check.
            AbstractGenerateActionData invokeStrategy = GenarateActionDataStrategyFactory.getInvokeStrategy(type);
            invokeStrategy.syncAction(node, dataFlow.getCode(), dataFlow.getApplication(), code);
        }
        this.syncActionFieldRelation(links, dataFlow);
        if (StringUtils.isNotEmpty(code)) {
            List<ApiDataFieldMetadataDTO> output = getOutput(dataFlow);
            if (CollectionUtils.isEmpty(output)) {
                return;
            }
            this.syncStandardParameterMapping(links, code, dataFlow.getApplication(), dataFlow.getCode(), output);
        }
    }

    /**
     * Turns field relations into a per-source map of output field to source field for the metric
     * trigger code. Relations become lookup entries: the key is the start action id, a dash, and
     * the start path with its first segment replaced by the end action id; the value is the end
     * path. Example: start DATA_PULLING_x, path "data.amount", end SQL_y, end path "data.amt"
     * gives key "DATA_PULLING_x-SQL_y.amount" and value "data.amt". A start path without a dot
     * keeps its full name after the dash.
     */
    private void syncStandardParameterMapping(List<DataFlowLink> links, String code, String application, String dataFlowCode, List<ApiDataFieldMetadataDTO> output) {
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("code").is(code).and("application").is(application)), StandardParameterMapping.class);
        Map<String, String> mapping = new HashMap<>();
        List<ActionFieldRelation> actionFieldRelations = mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("dataFlowCode").is(dataFlowCode)), ActionFieldRelation.class);
        actionFieldRelations.forEach(item -> {
            String s = item.getStartFieldFullPath().replaceAll("^[^.]*\\.", item.getEndActionId() + ".");
            String key = item.getStartActionId() + "-" + s;
            String value = item.getEndFieldFullPath();
            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                mapping.put(key, value);
            }
        });

        // The first link whose target id starts with DATA_PULLING gives the pulling node and its
        // upstream node, where tracing begins; such a link must exist.
        DataFlowLink datapulling = links.stream().filter(item -> item.getToId().startsWith("DATA_PULLING")).collect(Collectors.toList()).get(0);
        Map<String, Map<String, String>> parameterMapping = new HashMap<>();
        for (ApiDataFieldMetadataDTO dto : output) {
            List<String> sourceList = new ArrayList<>();
            this.getSourceField(datapulling.getFromId(), datapulling.getToId(), dto.getData_name(), links, mapping, sourceList);
            if (!CollectionUtils.isEmpty(sourceList)) {
                for (String source : sourceList) {
                    // Each source has the form "NODEID-path": the node id becomes the outer key
                    // and the path after its first dot becomes the value. Example:
                    // "SQL_y-data.amt" for output "amount" gives
                    // parameterMapping["SQL_y"]["amount"] = "amt".
                    String[] split = source.split("-");
                    Map<String, String> mapField = parameterMapping.get(split[0]);
                    if (CollectionUtils.isEmpty(mapField)) {
                        Map<String, String> map = new HashMap<>();
                        map.put(dto.getData_name(), split[1].substring(split[1].indexOf(".") + 1));
                        parameterMapping.put(split[0], map);
                    } else {
                        mapField.put(dto.getData_name(), split[1].substring(split[1].indexOf(".") + 1));
                    }
                }
            }
        }
        // When no output could be traced, no mapping is written; the previous one for this code
        // was already removed at the start.
        if (CollectionUtils.isEmpty(parameterMapping)) {
            return;
        }
        StandardParameterMapping standardParameterMapping = new StandardParameterMapping();
        standardParameterMapping.setCode(code);
        standardParameterMapping.setApplication(application);
        standardParameterMapping.setParameterMapping(parameterMapping);
        mongoMultiVersionsRepositoryDecorator.insert(standardParameterMapping);
    }

    /**
     * Traces one field upstream through the relation lookup. DATA_JOIN ids are read as
     * MICRO_TRANS, the form under which syncActionFieldRelation stores them. A hit at an API, SQL
     * or METRIC node is recorded as that node id, a dash and the mapped path; at any other node
     * the walk repeats for each link into it, with the mapped path as the new field name. A
     * missing lookup entry ends that branch without a result.
     */
    private void getSourceField(String fromId, String toId, String dataName, List<DataFlowLink> links, Map<String, String> mapping, List<String> sourceList) {
        String fromId1 = fromId.replace("DATA_JOIN", "MICRO_TRANS");
        String toId1 = toId.replace("DATA_JOIN", "MICRO_TRANS");
        // The part of the name after its first dot is used, and a name without a dot is used whole
        // because indexOf returns -1; for toId DATA_PULLING_x, fromId SQL_y and "amount" the key
        // is "DATA_PULLING_x-SQL_y.amount".
        String key = toId1 + "-" + fromId1 + "." + dataName.substring(dataName.indexOf(".") + 1);
        String value = mapping.get(key);
        if (StringUtils.isNotEmpty(value)) {
            if (fromId.startsWith("API") || fromId.startsWith("SQL") || fromId.startsWith("METRIC")) {
                sourceList.add(fromId + "-" + value);
            } else {
                List<DataFlowLink> nodeLinks = links.stream().filter(item -> item.getToId().equals(fromId)).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(nodeLinks)) {
                    for (DataFlowLink link : nodeLinks) {
                        this.getSourceField(link.getFromId(), link.getToId(), value, links, mapping, sourceList);
                    }
                }
            }
        }
    }

    /**
     * Re-syncs and re-saves the stored flows whose codes are listed, the same way saveAll does for
     * an application.
     */
    @Override
    public void saveFlows(List<String> newFlowCodes) {
        List<DataFlow> dataFlows = dataFlowDao.find(new Query(Criteria.where("code").in(newFlowCodes)));
        this.saveDataFlows(dataFlows);
    }

    /**
     * Collects the date-typed request parameters of actions for nodes that no link points to.
     * Parameters are de-duplicated by data_name, keeping the first seen; each one has its
     * description moved into name and lang and its mappingValue and description cleared. The DTOs
     * read from Mongo are changed in place and returned, and a date parameter is expected to carry
     * a description.
     */
    @Override
    public Object getLeafNodeDateParams(String code) {
        DataFlow dataFlow = dataFlowDao.getDataFlow(code);
        if (Objects.isNull(dataFlow)) {
            throw new BusinessException("Dataflow does not exist,code:" + code);
        }
        List<DataFlowNode> nodes = dataFlow.getDataFlowConfig().getNodes();
        List<String> nodeIds = nodes.stream().map(DataFlowNode::getNodeId).collect(Collectors.toList());
        List<DataFlowLink> links = dataFlow.getDataFlowConfig().getLinks();
        List<String> toIds = links.stream().map(DataFlowLink::getToId).collect(Collectors.toList());
        nodeIds.removeAll(toIds);
        List<ActionMetaData> actions = mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("actionId").in(nodeIds)), ActionMetaData.class);
        List<ApiDataFieldMetadataDTO> dateParams = new ArrayList<>();
        List<String> dateFields = new ArrayList<>();
        if (!CollectionUtils.isEmpty(actions)) {
            for (ActionMetaData actionMetaData : actions) {
                List<ApiDataFieldMetadataDTO> requestParameters = actionMetaData.getRequest_parameters();
                if (!CollectionUtils.isEmpty(requestParameters)) {
                    for (ApiDataFieldMetadataDTO dto : requestParameters) {
                        if ("date".equals(dto.getData_type()) && !dateFields.contains(dto.getData_name())) {
                            dto.setName(dto.getDescription().getZh_CN());
                            Map<String, MultiLanguageDTO> lang = new HashMap<>();
                            lang.put("name", dto.getDescription());
                            dto.setLang(lang);
                            dto.setMappingValue(null);
                            dto.setDescription(null);
                            dateParams.add(dto);
                            dateFields.add(dto.getData_name());
                        }
                    }
                }
            }
        }
        return dateParams;
    }

    /**
     * Groups template flows into five fixed buckets in a fixed order. A flow whose types list
     * names several buckets appears in each of them, and every template needs a non-null types
     * list. peek nulls the template flag, config and graph of every listed flow to keep the list
     * light; shared flow objects are simply cleared more than once.
     */
    @Override
    public LinkedHashMap<String, List<DataFlow>> queryDataFlowTemplateList() {
        Criteria criteria = Criteria.where("template").is(true);
        Query query = new Query(criteria);
        List<DataFlow> dataFlows = dataFlowDao.find(query);
        if (CollectionUtils.isEmpty(dataFlows)) {
            return new LinkedHashMap<>();
        }
        List<DataFlow> summary = dataFlows.stream().filter(e -> e.getTypes().contains("summary")).collect(Collectors.toList());
        List<DataFlow> trend = dataFlows.stream().filter(e -> e.getTypes().contains("trend")).collect(Collectors.toList());
        List<DataFlow> ranking = dataFlows.stream().filter(e -> e.getTypes().contains("ranking")).collect(Collectors.toList());
        List<DataFlow> compare = dataFlows.stream().filter(e -> e.getTypes().contains("compare")).collect(Collectors.toList());
        List<DataFlow> unitPrice = dataFlows.stream().filter(e -> e.getTypes().contains("unitPrice")).collect(Collectors.toList());

        LinkedHashMap<String, List<DataFlow>> result = new LinkedHashMap<>();
        result.put("summary", CollectionUtils.isEmpty(summary) ? new ArrayList<>() : summary.stream().peek(e -> {
            e.setTemplate(null);
            e.setDataFlowConfig(null);
            e.setDataFlowGraph(null);
        }).collect(Collectors.toList()));
        result.put("trend", CollectionUtils.isEmpty(trend) ? new ArrayList<>() : trend.stream().peek(e -> {
            e.setTemplate(null);
            e.setDataFlowConfig(null);
            e.setDataFlowGraph(null);
        }).collect(Collectors.toList()));
        result.put("ranking", CollectionUtils.isEmpty(ranking) ? new ArrayList<>() : ranking.stream().peek(e -> {
            e.setTemplate(null);
            e.setDataFlowConfig(null);
            e.setDataFlowGraph(null);
        }).collect(Collectors.toList()));
        result.put("compare", CollectionUtils.isEmpty(compare) ? new ArrayList<>() : compare.stream().peek(e -> {
            e.setTemplate(null);
            e.setDataFlowConfig(null);
            e.setDataFlowGraph(null);
        }).collect(Collectors.toList()));
        result.put("unitPrice", CollectionUtils.isEmpty(unitPrice) ? new ArrayList<>() : unitPrice.stream().peek(e -> {
            e.setTemplate(null);
            e.setDataFlowConfig(null);
            e.setDataFlowGraph(null);
        }).collect(Collectors.toList()));
        return result;

    }

    /**
     * Stores a copy of the flow as an application-independent template: ownership, code, dates and
     * objectId are cleared, template is true, status is 1, and the types come from the request. A
     * fixed suffix is appended to the name and to the zh_CN, zh_TW and en_US values of the
     * "dataFlowName" lang entry, which must exist. The first DATA_PULLING node gets the same name,
     * and node ids are replaced before a plain insert.
     */
    @Override
    public void copyAsTemplate(CopyAsTemplateRequest request) {
        DataFlow dataFlow = dataFlowDao.getDataFlow(request.getCode());
        if (Objects.isNull(dataFlow)) {
            throw new BusinessException("This dataFlow does not exist");
        }
        DataFlow copy = JSONObject.parseObject(JSON.toJSONString(dataFlow), DataFlow.class);
        copy.setApplication(null);
        copy.setTenantId(null);
        copy.setCode(null);
        copy.setCreateBy(null);
        copy.setCreateDate(null);
        copy.setEditDate(null);
        copy.setEditBy(null);
        copy.setObjectId(null);
        copy.setTemplate(true);
        copy.setStatus(1);
        copy.setTypes(request.getTypes());
        String newFlowName = copy.getDataFlowName() + "_模板";
        copy.setDataFlowName(newFlowName);

        MultiLanguageDTO multiLanguageDTO = copy.getLang().get("dataFlowName");
        multiLanguageDTO.setZh_CN(multiLanguageDTO.getZh_CN() + "_模板");
        multiLanguageDTO.setZh_TW(multiLanguageDTO.getZh_TW() + "_模板");
        multiLanguageDTO.setEn_US(multiLanguageDTO.getEn_US() + "_模板");
        List<DataFlowNode> dataPulling = copy.getDataFlowConfig().getNodes().stream().filter(e -> StringUtils.equals(e.getNodeType(), "DATA_PULLING")).collect(Collectors.toList());
        dataPulling.get(0).getNodeConfig().setName(newFlowName);
        dataPulling.get(0).getNodeConfig().getLang().put("name", multiLanguageDTO);

        dataFlowDao.insert(this.replaceNodeId(copy));

    }

    /**
     * Loads a template by document id and returns it with new node ids and with objectId, the
     * template flag and types cleared, so the result is not tied to the template document.
     */
    @Override
    public DataFlow getById(String id) {
        DataFlow dataFlow = dataFlowDao.getById(id);
        if (Objects.isNull(dataFlow)) {
            throw new BusinessException("Template does not exist");
        }
        DataFlow result = replaceNodeId(dataFlow);
        result.setObjectId(null);
        result.setTemplate(null);
        result.setTypes(null);
        return result;
    }

    /**
     * Passes only the nested "querySchema" object of the body, together with the caller's IAM
     * token, to bmdServiceApiHelper.
     */
    @Override
    public JSONArray getSqlByQuerySchema(JSONObject querySchema) {
        String token = UserHelper.getCurrentIamToken();
        JSONObject schema = querySchema.getJSONObject("querySchema");
        return bmdServiceApiHelper.getSqlByQuerySchema(schema, token);
    }

    /**
     * Validates pulled fields and returns "paramCheck", "sceneCheck", "companyCheck" and, when a
     * metric code is given, "metricCheck". The flags are set in place on the request's objects,
     * and paramCheck holds those same objects, so the company and date flags set after it was
     * added also show in paramCheck.
     */
    @Override
    public JSONObject pullingParamsCheck(PullingParamsCheckRequest request) {
        if (CollectionUtils.isEmpty(request.getFields())) {
            throw new BusinessException("校验字段列表不能为空");
        }
        JSONObject result = new JSONObject();
        List<FilterConditionDto> dataNames = request.getFields();
        for (FilterConditionDto condition : dataNames) {
            // One query per field; a field is standard when a StandardParams record matches its
            // application, data_name, data_type and name.
            List<StandardParams> params = standardParamsDao.find(new Query(Criteria.where("application").is(request.getApplication()).and("data_name").is(condition.getData_name()).and("data_type").is(condition.getData_type()).and("name").is(condition.getName())));
            condition.setStandardFlag(!CollectionUtils.isEmpty(params));
        }
        result.put("paramCheck", dataNames);
        List<SceneTrigger> sceneTriggers = sceneTriggerDao.find(new Query(Criteria.where("showData").elemMatch(Criteria.where("basicConfig.dataFlowCode").is(request.getDataFlowCode()))));
        if (!CollectionUtils.isEmpty(sceneTriggers)) {
            List<CheckTriggerConfigExistInPullingResp> sceneChecks = checkTriggerConfigExistInPulling(dataNames, sceneTriggers, request.getDataFlowCode());
            result.put("sceneCheck", sceneChecks);
        } else {
            result.put("sceneCheck", new ArrayList<>());
        }
        List<FilterConditionDto> companyCheck = new ArrayList<>();
        for (FilterConditionDto condition : dataNames) {
            // Any data_name containing "company" is listed in companyCheck; only "eoc_company_id"
            // and "eoc_company_name" get companyFlag true.
            if (condition.getData_name().contains("company")) {
                if ("eoc_company_id".equals(condition.getData_name()) || "eoc_company_name".equals(condition.getData_name())) {
                    condition.setCompanyFlag(true);
                } else {
                    condition.setCompanyFlag(false);
                }
                companyCheck.add(condition);
            }
            // 时间字段校验
            String dataName = condition.getData_name();
            String name = condition.getName();
            // When either name contains a date or time keyword according to DataTimeWordCheckUtil,
            // the field passes only if its data_type is "date"; fields without such a keyword
            // pass.
            if (DataTimeWordCheckUtil.containsDateTimeKeyword(dataName) || DataTimeWordCheckUtil.containsDateTimeKeyword(name)) {
                condition.setDateCheckFlag(StringUtils.equals(condition.getData_type(), "date"));
            } else {
                // 未包含关键词，直接设为true
                condition.setDateCheckFlag(true);
            }
        }

        // 指标触发器校验逻辑
        if (StringUtils.isNotBlank(request.getMetricCode())) {
            // Output fields of the metric that the new field list no longer has are checked
            // against each related metric's flow. In that flow, nodes whose metricConfig
            // references this metric lead through linkMap to their next node. Any missing field
            // that the next node's mapping inputs consume, matched by mappingValue data_name,
            // becomes a MetricCheckField naming the related metric and its status.
            SceneTrigger trigger = sceneTriggerDao.getOne(request.getMetricCode());
            MetricConfig metric = trigger.getMetric();
            List<MetricOutputField> outputFields = metric.getOutputFields();
            // 比对字段差异
            List<ApiDataFieldMetadataDTO> apiDataFieldMetadataDTOS = compareFields(request.getFields(), outputFields);
            List<MetricCheckField> metricCheckFields = new ArrayList<>();
            if (!CollectionUtils.isEmpty(apiDataFieldMetadataDTOS)) {
                // 获取关联指标（此时的被拉数据）
                List<SceneTrigger> relationMetricList = sceneTriggerDao.getRelationMetricList(request.getMetricCode());
                if (!CollectionUtils.isEmpty(relationMetricList)) {
                    for (SceneTrigger relationMetric : relationMetricList) {
                        MetricConfig relationMetricConfig = relationMetric.getMetric();
                        DataFlow dataFlow = relationMetricConfig.getDataFlow();
                        // 查询关联指标关联的数据流的数据输出流向指标节点的字段
                        DataFlowConfig dataFlowConfig = dataFlow.getDataFlowConfig();
                        List<DataFlowNode> nodes = dataFlowConfig.getNodes();
                        List<DataFlowLink> links = dataFlowConfig.getLinks();
                        Map<String, String> linkMap = new HashMap<>();
                        List<String> linkNames = new ArrayList<>();
                        if (!CollectionUtils.isEmpty(nodes) && !CollectionUtils.isEmpty(links)) {
                            for (DataFlowLink link : links) {
                                // linkMap holds one target per source node; when a node has
                                // several outgoing links, the last one in the list wins.
                                linkMap.put(link.getFromId(), link.getToId());
                            }
                            for (DataFlowNode node : nodes) {
                                NodeConfig nodeConfig = node.getNodeConfig();
                                MetricNodeConfig metricConfig = nodeConfig.getMetricConfig();
                                if (metricConfig != null) {
                                    String metricCode = metricConfig.getMetricCode();
                                    if (StringUtils.isNotBlank(metricCode) && metricCode.equals(request.getMetricCode())) {
                                        String nodeId = node.getNodeId();
                                        String nextId = linkMap.get(nodeId);
                                        linkNames.add(nextId);
                                    }
                                }
                            }
                            if (CollectionUtils.isEmpty(linkNames)) {
                                // A related metric whose flow has no node referencing this metric
                                // adds nothing and is skipped.
                                continue;
                            }
                            for (DataFlowNode dataFlowNode : nodes) {
                                if (linkNames.contains(dataFlowNode.getNodeId())) {
                                    List<FilterConditionDto> mappingConfig = dataFlowNode.getMappingConfig();
                                    if (CollectionUtils.isEmpty(mappingConfig)) {
                                        continue;
                                    }
                                    for (FilterConditionDto filterConditionDto : mappingConfig) {
                                        List<ApiDataFieldMetadataDTO> inputParams = filterConditionDto.getField();
                                        if (CollectionUtils.isEmpty(inputParams)) {
                                            continue;
                                        }
                                        Map<String, String> inputParamMap = new HashMap<>();
                                        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : inputParams) {
                                            ApiDataFieldMetadataAgileDTO mappingValue = apiDataFieldMetadataDTO.getMappingValue();
                                            if (mappingValue == null) {
                                                continue;
                                            }
                                            inputParamMap.put(mappingValue.getData_name(), null);
                                        }
                                        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : apiDataFieldMetadataDTOS) {
                                            if (!inputParamMap.containsKey(apiDataFieldMetadataDTO.getData_name())) {
                                                continue;
                                            }
                                            MetricCheckField metricCheckField = new MetricCheckField();
                                            BeanUtils.copyProperties(apiDataFieldMetadataDTO, metricCheckField);
                                            metricCheckField.setRelationMetricCode(relationMetric.getCode());
                                            metricCheckField.setRelationMetricName(relationMetric.getName());
                                            MetricConfig relationMetricStatusConfig = relationMetric.getMetric();
                                            if (relationMetricStatusConfig != null) {
                                                metricCheckField.setRelationMetricStatus(relationMetricStatusConfig.getStatus());
                                            }
                                            metricCheckFields.add(metricCheckField);
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
            result.put("metricCheck", metricCheckFields);
        }

        result.put("companyCheck", companyCheck);
        return result;
    }

    /**
     * Returns the old metric output fields whose data_name is absent from the new fields,
     * converted by MetricUtil. Example: old [a,b,c] and new [a,c] give [b]. With no new fields,
     * all old ones are returned; with no old fields the result is null, which the caller's
     * CollectionUtils.isEmpty treats as empty.
     */
    private List<ApiDataFieldMetadataDTO> compareFields(List<FilterConditionDto> newFields, List<MetricOutputField> oldFields) {
        List<ApiDataFieldMetadataDTO> result = new ArrayList<>();
        if (!CollectionUtils.isEmpty(oldFields) && CollectionUtils.isEmpty(newFields)) {
            for (MetricOutputField oldField : oldFields) {
                ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = MetricUtil.toApiDataFieldMetadataDTO(oldField);
                result.add(apiDataFieldMetadataDTO);
            }
            return result;
        }
        if (!CollectionUtils.isEmpty(newFields) && !CollectionUtils.isEmpty(oldFields)) {
            Map<String, FilterConditionDto> newFieldsMap = new HashMap<>();
            for (FilterConditionDto newField : newFields) {
                newFieldsMap.put(newField.getData_name(), newField);
            }
            for (MetricOutputField oldField : oldFields) {
                FilterConditionDto filterConditionDto = newFieldsMap.get(oldField.getData_name());
                if (filterConditionDto == null) {
                    ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = MetricUtil.toApiDataFieldMetadataDTO(oldField);
                    result.add(apiDataFieldMetadataDTO);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Converts the model codes of copied BMD_GENERAL nodes through bmdServiceApiHelper, which
     * returns a map from old to new model id. Every entry whose value differs is replaced as
     * literal text throughout the serialized nodes, and the nodes are parsed back. The input list
     * is returned unchanged when there is no BMD node, no model code or an empty map; an empty
     * node list is rejected.
     */
    @Override
    public List<DataFlowNode> modelIdCheck(ModelIdCheckRequest request) {
        List<DataFlowNode> nodes = request.getNodes();
        if (CollectionUtils.isEmpty(nodes)) {
            throw new BusinessException("请复制节点");
        }
        List<DataFlowNode> bmdNodes = nodes.stream().filter(e -> StringUtils.equals(e.getNodeType(), "BMD_GENERAL")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(bmdNodes)) {
            return nodes;
        }
        List<String> modelIds = new ArrayList<>();
        for (DataFlowNode bmdNode : bmdNodes) {
            String modelCode = bmdNode.getNodeConfig().getDataSourceConfig().getModelCode();
            if (StringUtils.isNotEmpty(modelCode)) {
                modelIds.add(modelCode);
            }
        }
        List<String> ids = modelIds.stream().distinct().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ids)) {
            return nodes;
        }
        JSONObject jsonObject = bmdServiceApiHelper.changeModelIds(ids, UserHelper.getCurrentIamToken());
        Map<String, String> result = JSONObject.parseObject(JSON.toJSONString(jsonObject), Map.class);
        if (CollectionUtils.isEmpty(result)) {
            return nodes;
        }
        String flowNodesStr = JSON.toJSONString(nodes);
        Set<Map.Entry<String, String>> entries = result.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            if (StringUtils.equals(entry.getKey(), entry.getValue())) {
                continue;
            }
            flowNodesStr = flowNodesStr.replace(entry.getKey(), entry.getValue());
        }
        return JSON.parseArray(flowNodesStr).toJavaList(DataFlowNode.class);
    }

    /**
     * After model id conversion, every occurrence of the source app code in the serialized nodes
     * is replaced with the target app code; replaceAll reads the source code as a regular
     * expression.
     */
    @Override
    public List<DataFlowNode> nodeCopyCheck(NodeCopyCheckRequest request) {
        ModelIdCheckRequest modelIdCheckRequest = new ModelIdCheckRequest();
        modelIdCheckRequest.setNodes(request.getNodes());
        List<DataFlowNode> resultList = modelIdCheck(modelIdCheckRequest);
        if (CollUtil.isEmpty(resultList)) {
            return resultList;
        }
        return JSONArray.parseArray(JSONObject.toJSONString(resultList).replaceAll(request.getSourceAppCode(), request.getTargetAppCode()), DataFlowNode.class);
    }

    /**
     * Flags every field whose data_name contains "company" but returns only those other than
     * "eoc_company_id" and "eoc_company_name"; the passing ones are flagged true in place and left
     * out of the result.
     */
    @Override
    public List<FilterConditionDto> companyFieldsCheck(PullingParamsCheckRequest request) {
        List<FilterConditionDto> result = new ArrayList<>();
        for (FilterConditionDto condition : request.getFields()) {
            if (condition.getData_name().contains("company")) {
                if ("eoc_company_id".equals(condition.getData_name()) || "eoc_company_name".equals(condition.getData_name())) {
                    condition.setCompanyFlag(true);
                } else {
                    // 只返回不合规的公司字段
                    condition.setCompanyFlag(false);
                    result.add(condition);
                }
            }
        }

        return result;
    }


    /**
     * Assigns each node a new id from its type and old id, then replaces every old id as a regular
     * expression in the serialized flow, so links and configs follow; the parsed result is a new
     * object.
     */
    private DataFlow replaceNodeId(DataFlow dataFlow) {
        List<DataFlowNode> nodes = dataFlow.getDataFlowConfig().getNodes();
        Map<String, String> nodeId = new HashMap<>();
        for (DataFlowNode node : nodes) {
            String oldNodeId = node.getNodeId();
            String newNodeId = CodeGenerateUtil.getNewNodeId(node.getNodeType(), oldNodeId);
            nodeId.put(oldNodeId, newNodeId);
        }
        String flowStr = JSON.toJSONString(dataFlow);
        for (Map.Entry<String, String> entry : nodeId.entrySet()) {
            flowStr = flowStr.replaceAll(entry.getKey(), entry.getValue());
        }
        return JSON.parseObject(flowStr, DataFlow.class);

    }

    /**
     * The edit user and date are read once on the calling thread and shared by the parallel
     * workers. Each flow is synced before it is saved, and a failure is logged at info level and
     * skipped, so the other flows still go through.
     */
    private void saveDataFlows(List<DataFlow> dataFlows) {
        Date date = new Date();
        UserPO user = UserHelper.getCurrentUser();
        String userName = user.getNickName() + "(" + user.getName() + ")";
        dataFlows.parallelStream().forEach(dataFlow -> {
            try {
                dataFlow.setEditBy(userName);
                dataFlow.setEditDate(date);
                this.syncActionData(dataFlow, null);
                dataFlowDao.save(dataFlow);
                log.info("Data flow saved success,{}", dataFlow.getDataFlowName());
            } catch (Exception e) {
                log.info("Data flow saved failed,{}", dataFlow.getDataFlowName());
            }
        });
    }

    /**
     * Builds a filter from the optional request fields, counts all matches, then returns one page
     * sorted by createDate descending with _id as tie-breaker so equal dates keep a stable order.
     * Text filters match anywhere, case-insensitively; Pattern.quote makes the user text literal,
     * so "a.b" matches only a literal dot. pageNum counts from 1 and both paging values must be
     * set: pageNum 3 with pageSize 20 skips 40 documents.
     */
    @Override
    public DataFlowsByPageResponse getDataFlowsByPage(DataFlowsByPageRequest request) {
        Integer pageNum = request.getPageNum();
        Integer pageSize = request.getPageSize();
        Criteria criteria = Criteria.where("application").is(request.getApplication());
        if (StringUtils.isNotEmpty(request.getBelonging())) {
            criteria.and("belonging").is(request.getBelonging());
        }
        if (StringUtils.isNotEmpty(request.getName())) {
            Pattern namePattern = Pattern.compile("^.*" + Pattern.quote(request.getName()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("dataFlowName").regex(namePattern);
        }
        if (StringUtils.isNotEmpty(request.getCode())) {
            Pattern codePattern = Pattern.compile("^.*" + Pattern.quote(request.getCode()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("code").regex(codePattern);
        }
        if (StringUtils.isNotEmpty(request.getDesc())) {
            Pattern patternDesc = Pattern.compile("^.*" + Pattern.quote(request.getDesc()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("description").regex(patternDesc);
        }
        if (Objects.nonNull(request.getStatus())) {
            criteria.and("status").is(request.getStatus());
        }
        if (StringUtils.isNotEmpty(request.getLockStatus())) {
            criteria.and("lockStatus").is(request.getLockStatus());
        }

        // A date range applies only when both ends are given; both are parsed as "yyyy-MM-dd
        // HH:mm:ss" in UTC and both ends are inclusive.
        if (StringUtils.isNotEmpty(request.getCreateDateStart()) && StringUtils.isNotEmpty(request.getCreateDateEnd())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //设置日期格式
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));//设置时区为UTC

            Date beginDate;
            Date endDate;
            try {
                beginDate = sdf.parse(request.getCreateDateStart());
                endDate = sdf.parse(request.getCreateDateEnd());
            } catch (ParseException e) {
                throw new BusinessException("日期解析异常");
            }
            criteria.andOperator(Criteria.where("createDate").gte(beginDate), Criteria.where("createDate").lte(endDate));
        }
        if (StringUtils.isNotEmpty(request.getEditDateStart()) && StringUtils.isNotEmpty(request.getEditDateEnd())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //设置日期格式
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));//设置时区为UTC

            Date beginDate;
            Date endDate;
            try {
                beginDate = sdf.parse(request.getEditDateStart());
                endDate = sdf.parse(request.getEditDateEnd());
            } catch (ParseException e) {
                throw new BusinessException("日期解析异常");
            }
            criteria.and("editDate").gte(beginDate).lte(endDate);
        }

        if (StringUtils.isNotEmpty(request.getCreateBy())) {
            Pattern patternDesc = Pattern.compile("^.*" + Pattern.quote(request.getCreateBy()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("createBy").regex(patternDesc);
        }
        if (StringUtils.isNotEmpty(request.getEditBy())) {
            Pattern patternDesc = Pattern.compile("^.*" + Pattern.quote(request.getEditBy()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("editBy").regex(patternDesc);
        }
        Query query = new Query(criteria);


        // The total is counted before skip and limit are added to the same query, so it covers
        // every match, not just the page.
        long count = dataFlowDao.count(query);

        query.with(Sort.by(Sort.Direction.DESC, "createDate", "_id")).skip((pageNum - 1) * pageSize).limit(pageSize);

        List<DataFlow> dataFlows = dataFlowDao.find(query);
        List<DataFlowListVo> resList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(dataFlows)) {
            for (DataFlow dataFlow : dataFlows) {
                DataFlowListVo res = new DataFlowListVo();
                res.setCode(dataFlow.getCode());
                res.setDataFlowName(dataFlow.getDataFlowName());
                res.setStatus(dataFlow.getStatus());
                res.setLang(dataFlow.getLang());
                res.setEditDate(dataFlow.getEditDate());
                res.setEditBy(dataFlow.getEditBy());
                res.setCreateBy(dataFlow.getCreateBy());
                res.setCreateDate(dataFlow.getCreateDate());
                res.setDescription(dataFlow.getDescription());
                res.setLockStatus(dataFlow.getLockStatus());
                res.setOutputFields(getOutput(dataFlow));
                resList.add(res);
            }
        }
        // A row is editable when the user holds a passed DATA_EDIT record for its code whose
        // validPeriod lies in the future; with no passed records, every row is marked not
        // editable.
        if (CollUtil.isNotEmpty(resList)) {
            List<String> codes = resList.stream().map(DataFlowListVo::getCode).collect(Collectors.toList());
            List<DataPermissionApply> passDatas = dataPermissionService.getPassRecord(request.getApplication(), codes, RequestTypeEnum.DATA_EDIT.getCode());
            if (!CollectionUtils.isEmpty(passDatas)) {
                List<DataPermissionApply> validDatas = passDatas.stream().filter(x -> {
                    if (StringUtils.isNotEmpty(x.getValidPeriod())) {
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                        LocalDateTime dateTime = LocalDateTime.parse(x.getValidPeriod(), formatter);
                        return dateTime.isAfter(LocalDateTime.now());
                    } else {
                        return false;
                    }
                }).collect(Collectors.toList());
                List<String> validCodes = validDatas.stream().map(DataPermissionApply::getDataCode).collect(Collectors.toList());
                resList.forEach(res -> res.setEditable(validCodes.contains(res.getCode())));
            } else {
                resList.forEach(res -> res.setEditable(false));
            }
        }
        return DataFlowsByPageResponse.builder().total(count).data(resList).build();
    }

    /**
     * Returns the dataSet fields of the first DATA_PULLING node that has an outputConfig and a
     * dataSet, with the paramList entries appended, or null when there is no config or no such
     * node. When the dataSet already has fields, addAll appends to that same list, so the node
     * object in memory gains the params too.
     */
    private List<ApiDataFieldMetadataDTO> getOutput(DataFlow dataFlow) {
        DataFlowConfig dataFlowConfig = dataFlow.getDataFlowConfig();
        if (dataFlowConfig == null) {
            return null;
        }
        List<DataFlowNode> nodes = dataFlowConfig.getNodes();
        if (!CollectionUtils.isEmpty(nodes)) {
            for (DataFlowNode node : nodes) {
                String nodeType = node.getNodeType();
                if ("DATA_PULLING".equals(nodeType)) {
                    OutputConfig outputConfig = node.getOutputConfig();
                    if (outputConfig == null) {
                        continue;
                    }
                    ApiDataFieldMetadataAgileDTO dataSet = outputConfig.getDataSet();
                    if (dataSet == null) {
                        continue;
                    }
                    List<ApiDataFieldMetadataAgileDTO> paramList = outputConfig.getParamList();
                    List<ApiDataFieldMetadataDTO> field = dataSet.getField();
                    if (CollectionUtils.isEmpty(field)) {
                        field = new ArrayList<>();
                    }
                    if (!CollectionUtils.isEmpty(paramList)) {
                        field.addAll(paramList);
                    }
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * All reference and lock checks run before anything is removed, so a refused delete leaves the
     * flow and its derived documents untouched. Scenes are matched on
     * showData.basicConfig.dataFlowCode and screens on a section's flowCode or its
     * filterConfigs.flowCode.
     */
    @Override
    @OperationRecordCommit
    public void delete(String code) {
        //校验场景使用
        Criteria criteria = new Criteria();
        criteria.and("showData").elemMatch(Criteria.where("basicConfig.dataFlowCode").is(code));
        List<SceneTrigger> scenes = sceneTriggerDao.find(new Query(criteria));
        if (!CollectionUtils.isEmpty(scenes)) {
            throw new BusinessException("当前数据流有关联场景，不可删除。");
        }
        //校验大屏使用
        Criteria screenCriteria = new Criteria();
        screenCriteria.orOperator(Criteria.where("bigScreen.sectionConfigs").elemMatch(Criteria.where("flowCode")
                        .is(code)),
                Criteria.where("bigScreen.sectionConfigs").elemMatch(Criteria.where("filterConfigs.flowCode")
                        .is(code)));
        List<SceneTrigger> screens = sceneTriggerDao.find(new Query(screenCriteria));
        if (!CollectionUtils.isEmpty(screens)) {
            throw new BusinessException("当前数据流有关联大屏，不可删除。");
        }
        //删除
        DataFlow dataFlow = dataFlowDao.getDataFlow(code);
        if (LockStatusEnum.LOCK.getCode().equals(dataFlow.getLockStatus())) {
            throw new BusinessException("数据已被锁定，请先联系管理员解锁。");
        }
        dataFlowDao.deleteWithLog(code);
        // Action metadata and field relations are removed by flow code and application; the
        // compiled documents are removed by content.dataFlowCode alone.
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("dataFlowCode").is(code).and("application").is(dataFlow.getApplication())),
                "actionMetadata", ActionMetaData.class);
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("dataFlowCode").is(code).and("application").is(dataFlow.getApplication())),
                "actionFieldRelation", ActionFieldRelation.class);
        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("content.dataFlowCode").is(code)),
                "compiledAction");
        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("content.dataFlowCode").is(code)),
                "compiledDataField");
        // An AuthRemoveEvent carrying the flow code is published so that listeners can remove
        // permissions tied to it.
        authRemovePublisher.businessDirPublish(AuthRemoveEvent.builder().assignment(code).build());
        RecordCommitLocal.add(new OperationRecordWrapper(dataFlow.getApplication(), "agiledata_data_flow",
                JSON.parseObject(JSON.toJSONString(dataFlow)), "delete"));

    }

    /**
     * Gathers every requested code cited by a scene or screen and refuses the whole batch in one
     * message listing each cited code once, separated by commas; the trailing comma is removed
     * before the fixed text is added. It then refuses the batch if any loaded flow is locked, and
     * otherwise deletes the flows and their derived documents and publishes one auth removal event
     * per code.
     */
    @Override
    public void batchDelete(List<String> codes) {
        List<String> citedCodes = new ArrayList<>();
        //校验场景使用
        Criteria criteria = new Criteria();
        criteria.and("showData").elemMatch(Criteria.where("basicConfig.dataFlowCode").in(codes));
        List<SceneTrigger> scenes = sceneTriggerDao.find(new Query(criteria));
        if (CollUtil.isNotEmpty(scenes)) {
            for (SceneTrigger scene : scenes) {
                for (ShowData showData : scene.getShowData()) {
                    String flowCode = showData.getBasicConfig().getDataFlowCode();
                    if (StringUtils.isNotEmpty(flowCode) && codes.contains(flowCode)) {
                        citedCodes.add(flowCode);
                    }
                }
            }
        }
        //校验大屏使用
        Criteria screenCriteria = new Criteria();
        screenCriteria.orOperator(Criteria.where("bigScreen.sectionConfigs").elemMatch(Criteria.where("flowCode")
                        .in(codes)),
                Criteria.where("bigScreen.sectionConfigs").elemMatch(Criteria.where("filterConfigs.flowCode")
                        .in(codes)));
        List<SceneTrigger> screens = sceneTriggerDao.find(new Query(screenCriteria));
        if (CollUtil.isNotEmpty(screens)) {
            for (SceneTrigger screen : screens) {
                if (CollUtil.isNotEmpty(screen.getBigScreen().getSectionConfigs())) {
                    for (SectionConfig sectionConfig : screen.getBigScreen().getSectionConfigs()) {
                        if (StringUtils.isNotEmpty(sectionConfig.getFlowCode()) && codes.contains(sectionConfig.getFlowCode())) {
                            citedCodes.add(sectionConfig.getFlowCode());
                        }
                        List<FilterBasicConfig> filterConfigs = sectionConfig.getFilterConfigs();
                        if (CollUtil.isNotEmpty(filterConfigs)) {
                            for (FilterBasicConfig screenFilterConfig : filterConfigs) {
                                if (StringUtils.isNotEmpty(screenFilterConfig.getFlowCode()) && codes.contains(screenFilterConfig.getFlowCode())) {
                                    citedCodes.add(screenFilterConfig.getFlowCode());
                                }
                            }
                        }
                    }
                }
            }
        }
        if (CollUtil.isNotEmpty(citedCodes)) {
            StringBuilder sb = new StringBuilder("数据流");
            for (String citedCode : citedCodes.stream().distinct().collect(Collectors.toList())) {
                sb.append(citedCode).append(",");
            }
            sb.delete(sb.length() - 1, sb.length()).append("被使用，不可删除，请先移除。");
            throw new BusinessException(sb.toString());
        }
        //判断是否锁定
        List<DataFlow> dataFlows = dataFlowDao.getDataFlows(codes);
        if (CollUtil.isNotEmpty(dataFlows.stream().filter(x -> LockStatusEnum.LOCK.getCode().equals(x.getLockStatus())).collect(Collectors.toList()))) {
            throw new BusinessException("存在锁定数据，不可删除，请先解锁。");
        }
        // 删除数据
        dataFlowDao.delete(codes);
        // The application of the first loaded flow scopes the removal of derived documents for
        // every code, so the batch is expected to come from one application and to load at least
        // one flow.
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("dataFlowCode").in(codes).and("application").is(dataFlows.get(0).getApplication())),
                "actionMetadata", ActionMetaData.class);
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("dataFlowCode").in(codes).and("application").is(dataFlows.get(0).getApplication())),
                "actionFieldRelation", ActionFieldRelation.class);
        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("content.dataFlowCode").in(codes)),
                "compiledAction");
        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("content.dataFlowCode").in(codes)),
                "compiledDataField");
        for (String code : codes) {
            authRemovePublisher.businessDirPublish(AuthRemoveEvent.builder().assignment(code).build());
        }
        // 记录日志
        for (DataFlow dataFlow : dataFlows) {
            RecordCommitLocal.add(new OperationRecordWrapper(dataFlow.getApplication(), "agiledata_data_flow",
                    JSON.parseObject(JSON.toJSONString(dataFlow)), "delete"));
        }
    }

    /**
     * Removes compiledAction and compiledDataField documents whose actionId matches no existing
     * ActionMetaData, limited to the listed applications when a list is given. When no action
     * metadata is found at all, it returns without removing anything.
     */
    @Override
    public void dealHistoryData(DealHistoryDataRequest request) {
        Criteria criteria = new Criteria();
        if (CollUtil.isNotEmpty(request.getApplicationList())) {
            criteria.and("application").in(request.getApplicationList());
        }
        Query query = new Query(criteria);
        List<ActionMetaData> actionMetaDatas = actionMetadataMongoDao.find(query);
        if (CollUtil.isEmpty(actionMetaDatas)) {
            return;
        }
        List<String> actionIds = actionMetaDatas.stream().map(ActionMetaData::getActionId).collect(Collectors.toList());
        Criteria deleteCriteria = new Criteria();
        deleteCriteria.and("actionId").nin(actionIds);
        if (CollUtil.isNotEmpty(request.getApplicationList())) {
            deleteCriteria.and("application").in(request.getApplicationList());
        }
        mongoPrimaryRepositoryDecorator.remove(new Query(deleteCriteria), "compiledAction");
        mongoPrimaryRepositoryDecorator.remove(new Query(deleteCriteria), "compiledDataField");

    }

    /**
     * Returns the stored flow with editable set by the same rule as the paging list: a passed
     * DATA_EDIT record for this code whose validPeriod is later than now.
     */
    @Override
    public DataFlow detail(String code) {
        DataFlow dataFlow = dataFlowDao.getDataFlow(code);
        if (Objects.isNull(dataFlow)) {
            throw new BusinessException("This data flow does not exist.");
        }
        List<DataPermissionApply> passDatas = dataPermissionService.getPassRecord(dataFlow.getApplication(),
                Arrays.asList(code), RequestTypeEnum.DATA_EDIT.getCode());
        if (CollectionUtil.isNotEmpty(passDatas)) {
            List<DataPermissionApply> validDatas = passDatas.stream().filter(x -> {
                if (StringUtils.isNotEmpty(x.getValidPeriod())) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    LocalDateTime dateTime = LocalDateTime.parse(x.getValidPeriod(), formatter);
                    return dateTime.isAfter(LocalDateTime.now());
                } else {
                    return false;
                }
            }).collect(Collectors.toList());
            List<String> validCodes = validDatas.stream().map(DataPermissionApply::getDataCode).collect(Collectors.toList());
            dataFlow.setEditable(validCodes.contains(code));
        } else {
            dataFlow.setEditable(false);
        }
        return dataFlow;
    }

    /**
     * Rebuilds the MapsTo relations of a flow from its links: for each link, the target node's
     * request parameters are matched to the source node's response. DATA_JOIN ids are looked up as
     * MICRO_TRANS. An object-typed request parameter is used only when its nodeId equals the
     * link's source, so a node with several inputs maps each object parameter to the link feeding
     * it, while scalar parameters are mapped on every link. Both actions must already exist, which
     * syncActionData ensures by writing them first.
     */
    public void syncActionFieldRelation(List<DataFlowLink> links, DataFlow dataFlow) {
        if (StringUtils.isEmpty(dataFlow.getCode())) {
            return;
        }
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("dataFlowCode").is(dataFlow.getCode()).and("application").is(dataFlow.getApplication())),
                ActionFieldRelation.class);
        for (DataFlowLink dataFlowLink : links) {
            String fromId = dataFlowLink.getFromId();
            String queryFromId = dataFlowLink.getFromId();
            if (queryFromId.startsWith("DATA_JOIN")) {
                queryFromId = queryFromId.replace("DATA_JOIN", "MICRO_TRANS");
            }
            String toId = dataFlowLink.getToId();
            if (toId.startsWith("DATA_JOIN")) {
                toId = toId.replace("DATA_JOIN", "MICRO_TRANS");
            }
            ActionMetaData startAction = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("actionId").is(toId)), ActionMetaData.class);
            List<ApiDataFieldMetadataDTO> requestParameters = startAction.getRequest_parameters();
            ActionMetaData endAction = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("actionId").is(queryFromId)), ActionMetaData.class);
            ApiDataFieldMetadataDTO responseObject = endAction.getResponse_object();
            // A response of type "object" puts the mapped field under "data", so end paths become
            // "data.<field>"; other responses use the bare field name.
            String endData = StringUtils.equals(responseObject.getData_type(), "object") ? "data" : "";
            for (ApiDataFieldMetadataDTO dto : requestParameters) {
                if (dto.getData_type().equals("object")) {
                    if (!StringUtils.equals(dto.getNodeId(), fromId)) {
                        continue;
                    }
                    for (ApiDataFieldMetadataDTO sub : dto.getField()) {
                        buildActionFieldRelation(fromId, toId, dataFlow, dto.getData_name(), endData, sub);
                    }
                } else {
                    buildActionFieldRelation(fromId, toId, dataFlow, "", endData, dto);
                }
            }
        }

    }

    /**
     * The start of a relation is the downstream action (the link target) and the end is the
     * upstream action. Example: sub-field "amount" of object parameter "data", mapped from "amt"
     * on an object response, gives start path "data.amount" and end path "data.amt". Each
     * sub-field must carry a mappingValue.
     */
    private void buildActionFieldRelation(String fromId, String toId, DataFlow dataFlow, String dataName,
                                          String endData, ApiDataFieldMetadataDTO sub) {
        ActionFieldRelation actionFieldRelation = new ActionFieldRelation();
        actionFieldRelation.setStartActionId(toId);
        if (fromId.startsWith("DATA_JOIN")) {
            actionFieldRelation.setEndActionId(fromId.replace("DATA_JOIN", "MICRO_TRANS"));
        } else {
            actionFieldRelation.setEndActionId(fromId);
        }

        actionFieldRelation.setApplication(dataFlow.getApplication());
        actionFieldRelation.setDataFlowCode(dataFlow.getCode());
        actionFieldRelation.setRelationType("MapsTo");
        String startPath = StringUtils.isEmpty(dataName) ? sub.getData_name() : dataName + "." + sub.getData_name();
        String endPath =
                StringUtils.isEmpty(endData) ? sub.getMappingValue().getData_name() : endData + "." +
                        sub.getMappingValue().getData_name();
        actionFieldRelation.setStartFieldFullPath(startPath);
        actionFieldRelation.setEndFieldFullPath(endPath);
        mongoMultiVersionsRepositoryDecorator.insert(actionFieldRelation);
    }

    /**
     * Sets is_standard on each field with one OR query over application, data_name and data_type;
     * unlike pullingParamsCheck, the field's name is not matched. Matches are keyed
     * "data_name:data_type", for example "qty:numeric", and duplicate records keep the first key.
     * An empty list returns before any query is built.
     */
    private void checkAndSetStandardFlag(List<ApiDataFieldMetadataDTO> fields, String application) {
        if (fields.isEmpty()) {
            return;
        }

        // 构建批量查询条件
        List<Criteria> criteriaList = new ArrayList<>();
        for (ApiDataFieldMetadataDTO field : fields) {
            Criteria criteria = Criteria.where("application").is(application)
                    .and("data_name").is(field.getData_name())
                    .and("data_type").is(field.getData_type());
            criteriaList.add(criteria);
        }

        // 一次性查询所有匹配记录
        List<StandardParams> paramsList = standardParamsDao.find(
                new Query(new Criteria().orOperator(criteriaList.toArray(new Criteria[0])))
        );

        // 转换为Map快速查询
        Map<String, Boolean> standardParamsMap = paramsList.stream()
                .collect(Collectors.toMap(
                        p -> p.getData_name() + ":" + p.getData_type(),
                        p -> true,
                        (a, b) -> a
                ));

        // 设置is_standard标记
        for (ApiDataFieldMetadataDTO field : fields) {
            String key = field.getData_name() + ":" + field.getData_type();
            field.setIs_standard(standardParamsMap.getOrDefault(key, false));
        }
    }

    /**
     * Reads up to 1000 product lines from the operate platform's "rows" array and keeps only code,
     * name and the "productLineName" lang entry; a null response gives an empty list.
     */
    @Override
    public List<ProductLine> getProductLine() {
        String iamToken = UserHelper.getCurrentIamToken();
        JSONObject invoke = operatePlatformApiServiceHelper.apiInvoke(HttpMethod.GET, "{}", "/system/productline/list?pageSize=1000", iamToken);
        List<ProductLine> productLines = new ArrayList<>();
        if (Objects.nonNull(invoke)) {
            JSONArray data = invoke.getJSONArray("rows");
            if (!CollectionUtils.isEmpty(data)) {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject item = (JSONObject) data.get(i);
                    ProductLine productLine = new ProductLine();
                    productLine.setProductLineCode(item.getString("productLineCode"));
                    productLine.setProductLineName(item.getString("productLineName"));
                    JSONObject lang = item.getJSONObject("lang");
                    Map<String, MultiLanguageDTO> newLang = new HashMap<>();
                    if (Objects.nonNull(lang)) {
                        JSONObject name = lang.getJSONObject("productLineName");
                        MultiLanguageDTO dto = JSONObject.parseObject(JSON.toJSONString(name), MultiLanguageDTO.class);
                        newLang.put("productLineName", dto);
                    }
                    productLine.setLang(newLang);
                    productLines.add(productLine);
                }
            }
        }
        return productLines;
    }

    /**
     * Converts model ids in two groups: every flow of the application, then the flows embedded in
     * its metric and dataset triggers. Stand-alone flows are saved and then synced without a
     * metric code; embedded flows are written back into their trigger, saved, and synced with the
     * trigger code so the standard parameter mapping is rebuilt as well. Each failure is logged
     * with its code and skipped.
     */
    @Override
    public void changeModelIds(String application) {
        String currentIamToken = UserHelper.getCurrentIamToken();
        List<DataFlow> dataFlows = dataFlowDao.find(new Query(Criteria.where("application").is(application)));
        List<SceneTrigger> metrics = sceneTriggerDao.findList(new Query(Criteria.where("application").is(application).and("viewType").in(ViewTypeEnum.METRIC.getType(), ViewTypeEnum.DATASET.getType())));
        List<DataFlow> dataFlowList = applicationService.modelIdChange(dataFlows, currentIamToken);
        if (!CollectionUtils.isEmpty(dataFlowList)) {
            for (DataFlow flow : dataFlowList) {
                try {
                    dataFlowDao.save(flow);
                    this.syncActionData(flow, null);
                } catch (Exception e) {
                    log.error("场景数据流保存失败,{}", flow.getCode());
                }
            }
        }

        if (!CollectionUtils.isEmpty(metrics)) {
            Map<String, SceneTrigger> map = new HashMap<>();
            // Triggers are indexed by the code of their embedded flow so each converted flow can
            // find its owner; if two triggers embed flows with the same code, the later one wins.
            for (SceneTrigger trigger : metrics) {
                map.put(trigger.getMetric().getDataFlow().getCode(), trigger);
            }
            List<DataFlow> metricFlows = new ArrayList<>();
            metrics.forEach(e -> metricFlows.add(e.getMetric().getDataFlow()));
            List<DataFlow> flows = applicationService.modelIdChange(metricFlows, currentIamToken);
            for (DataFlow flow : flows) {
                // code starts as an empty string so the error log has a value even when the
                // trigger lookup fails before it is assigned.
                String code = "";
                try {
                    SceneTrigger metric = map.get(flow.getCode());
                    code = metric.getCode();
                    metric.getMetric().setDataFlow(flow);
                    sceneTriggerDao.save(metric);
                    this.syncActionData(flow, metric.getCode());
                } catch (Exception e) {
                    log.error("指标数据流保存失败，指标code,{}", code);
                }

            }
        }
    }
}
