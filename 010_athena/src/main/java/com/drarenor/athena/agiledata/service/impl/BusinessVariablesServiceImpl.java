/*
 * Manages per-application business variables stored through BusinessVariablesDao. Save and update
 * reject a name or data name already used in the same app, record the current user and time,
 * derive the code from appCode and data name, and attach translations before writing. Delete
 * refuses while scene triggers, metrics or data flows still reference the variable. It runs these
 * checks in a fixed order and throws a BusinessException naming the referrers at the first hit.
 * addSysVariables inserts system variables that are not yet present and then gives each
 * application of appType 6 its own copy. Listing and paging pass straight to the DAO.
 */
package com.drarenor.athena.agiledata.service.impl;

import cn.hutool.core.collection.CollUtil;

import com.drarenor.athena.agiledata.constant.SourceEnum;
import com.drarenor.athena.agiledata.dao.BusinessVariablesDao;
import com.drarenor.athena.agiledata.dao.DataFlowDao;
import com.drarenor.athena.agiledata.dao.SceneTriggerDao;
import com.drarenor.athena.agiledata.domain.businessVariables.BusinessVariables;
import com.drarenor.athena.agiledata.domain.businessVariables.BusinessVariablesPageRequest;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowNode;
import com.drarenor.athena.agiledata.domain.dataFlow.NumberRangeRule;
import com.drarenor.athena.agiledata.domain.dataFlow.OperationConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.RuleCondition;
import com.drarenor.athena.agiledata.domain.sceneTrigger.FilterConditions;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.service.BusinessVariablesService;
import com.drarenor.athena.agiledata.synonym.domain.po.PageVo;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class BusinessVariablesServiceImpl implements BusinessVariablesService {
    @Autowired
    private BusinessVariablesDao businessVariablesDao;

    @Autowired
    private SceneTriggerDao sceneTriggerDao;

    @Autowired
    private DataFlowDao dataFlowDao;
    @Autowired
    private TranslateService translateService;

    

    /**
     * Only addSysVariables uses this, to read Application documents.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;


    @Override
    public List<BusinessVariables> getBusinessVariables(BusinessVariablesPageRequest businessVariables) {
         // Returns an unpaged list from the DAO; getBusinessVariablesPage is the paged variant.
         return businessVariablesDao.getList(businessVariables);
    }

    @Override
    public void saveBusinessVariables(BusinessVariables businessVariables) {
        // Uniqueness is scoped to appCode, so the same name in another app is accepted. The name
        // is checked before the data name, so a record that duplicates both reports the name
        // error.
        BusinessVariables byName = businessVariablesDao.findByName(businessVariables.getName(), businessVariables.getAppCode());
        if(byName != null){
            throw new BusinessException("说明不能重复");
        }
        BusinessVariables byField = businessVariablesDao.findByField(businessVariables.getData_name(), businessVariables.getAppCode());
        if(byField != null){
            throw new BusinessException("字段不能重复");
        }
        // A caller that sets no source gets the custom type. The per-app copies made in
        // addSysVariables skip this method and are stamped "system" instead.
        if (StringUtils.isEmpty(businessVariables.getSource())) {
            businessVariables.setSource(SourceEnum.CUSTOM.getType());
        }
        // The audit name is the nickname followed by the account name in parentheses, e.g.
        // nickname "Ann" and name "ann01" give "Ann(ann01)".
        UserPO user = UserHelper.getCurrentUser();
        String userName = user.getNickName()+"("+user.getName()+")";
        businessVariables.setCreateBy(userName);
        businessVariables.setCreateDate(new Date());
        // The code is always derived and never taken from the caller: appCode "sales" and
        // data_name "region" give "sales_region". Delete and all its reference queries look the
        // variable up by this code.
        businessVariables.setCode(businessVariables.getAppCode() + "_" + businessVariables.getData_name());
        // Translation has to run before the insert so that the stored record carries the lang map.
        translateBusinessVariables(businessVariables);
        businessVariablesDao.insertBusinessVariables(businessVariables);
    }

    @Override
    public void deleteBusinessVariables(BusinessVariables businessVariables) {
        // This is the first refusal check, using getBigSceneCommonVarCount by code and appCode.
        // The codes of the matching scene triggers are joined with spaces into the exception
        // message.
        List<SceneTrigger> bigSceneCommonVarCount = sceneTriggerDao.getBigSceneCommonVarCount(businessVariables.getCode(), businessVariables.getAppCode());
        StringBuilder stringBuilder = new StringBuilder();
        if(!CollectionUtils.isEmpty(bigSceneCommonVarCount)){
            stringBuilder.append("当前业务变量已经被大屏");
            for (SceneTrigger sceneTrigger : bigSceneCommonVarCount) {
                stringBuilder.append(sceneTrigger.getCode()).append(" ");
            }
            stringBuilder.append("引用，不能被删除");
            throw new BusinessException(stringBuilder.toString());
        }
       // Reuses the builder, which is still empty here because a non-empty first result would
       // already have thrown.
       List<SceneTrigger> commonVarCount =  sceneTriggerDao.getCommonVarCount(businessVariables.getCode(), businessVariables.getAppCode());
        if(!CollectionUtils.isEmpty(commonVarCount)){
            stringBuilder.append("当前业务变量已经被场景");
            for (SceneTrigger sceneTrigger : commonVarCount) {
                stringBuilder.append(sceneTrigger.getCode()).append(" ");
            }
            stringBuilder.append("引用，不能被删除");
            throw new BusinessException(stringBuilder.toString());
        }
        //查询指标的引用
        List<SceneTrigger> metrics = sceneTriggerDao.getMetricList(businessVariables.getAppCode());
        // All metrics of the app are loaded and their data flows are walked in memory. The prefix
        // is appended before any match is known. If no metric matches, nothing throws, and the
        // later checks start new builders, so the prefix never appears in a message.
        if (CollUtil.isNotEmpty(metrics)) {
            stringBuilder.append("当前业务变量已经被指标");
            boolean needExp = false;
            for (SceneTrigger metric : metrics) {
                // Per-metric flag. Once it is set, the remaining nodes, rules and filters of this
                // metric are skipped.
                boolean haveBusinessVariables = false;


                DataFlow dataFlow = metric.getMetric().getDataFlow();
                if (null == dataFlow) {
                    continue;
                }
                List<DataFlowNode> nodes = dataFlow.getDataFlowConfig().getNodes();
                if (CollectionUtils.isEmpty(nodes)) {
                    continue;
                }
               for(DataFlowNode node : nodes){
                   // Ends the node loop after a match found in the previous node's rules or
                   // filter, since the breaks there only leave the inner loops.
                   if (haveBusinessVariables) {
                       break;
                   }
                 // A business-variable node matches on code only. Rule values, conditions and
                 // filters below also accept the data name.
                 if(null != node.getNodeConfig().getBusinessVariablesConfig() && null != node.getNodeConfig().getBusinessVariablesConfig().getBusinessVariable()){
                       if (businessVariables.getCode().equals(node.getNodeConfig().getBusinessVariablesConfig().getBusinessVariable().getCode())) {
                           haveBusinessVariables = true;
                           break;
                       }
                 }

               OperationConfig operationConfig = node.getNodeConfig().getOperationConfig();
                if (operationConfig != null && operationConfig.getNumberRange() != null && CollUtil.isNotEmpty(operationConfig.getNumberRange().getRule())) {
                    for (NumberRangeRule rule : operationConfig.getNumberRange().getRule()) {
                        if (haveBusinessVariables) {
                            break;
                        }

                        // A rule whose valueType is "commonvar" holds the variable in its value,
                        // either as the code or as the data name.
                        if ("commonvar".equals(rule.getValueType()) && (businessVariables.getCode().equals(rule.getValue()) || businessVariables.getData_name().equals(rule.getValue()))) {
                            haveBusinessVariables = true;
                            break;
                        }

                        // The break below only leaves this conditions loop. The flag check at the
                        // top of the rule loop then stops the remaining rules.
                        for (RuleCondition condition : rule.getConditions()) {
                            if ("commonvar".equals(condition.getType()) && (businessVariables.getCode().equals(condition.getRight()) || businessVariables.getData_name().equals(condition.getRight()))) {
                                haveBusinessVariables = true;
                                break;
                            }
                        }

                    }

                }

                // The filter tree is searched only when this node has not matched yet. The
                // recursion starts counting at 0, and any positive count means the variable is
                // referenced.
                if (haveBusinessVariables == false && operationConfig != null && operationConfig.getFilter() != null && CollUtil.isNotEmpty(operationConfig.getFilter().getItems())) {
                    // 递归查询过滤条件是否引用该业务变量
                    haveBusinessVariables = getBusinessVariables(operationConfig.getFilter().getItems(), businessVariables.getCode(), businessVariables.getData_name(), 0) > 0 ? true : false;
                }
                 }
                // Every matching metric is collected, so one message lists all of them rather than
                // just the first.
                if (haveBusinessVariables) {
                    stringBuilder.append(metric.getCode()).append(" ");
                    needExp = true;
                }
            }
         // Thrown once, after every metric has been scanned.
         if(needExp){
             stringBuilder.append("引用，不能被删除");
             throw new BusinessException(stringBuilder.toString());
         }
        }
        // This check and the next three each start a fresh builder, dropping any text left by the
        // metric scan. The four data flow queries are tried in turn, and the first non-empty one
        // throws.
        List<DataFlow> commonVarCount1 =  dataFlowDao.getCommonVarCount(businessVariables.getCode(), businessVariables.getAppCode());
        if(!CollectionUtils.isEmpty(commonVarCount1)){
            stringBuilder = new StringBuilder();
            stringBuilder.append("当前业务变量已经被数据流的数据运算节点引用，数据流code为");
            for (DataFlow sceneTrigger : commonVarCount1) {
                stringBuilder.append(sceneTrigger.getCode()).append(" ");
            }
            stringBuilder.append("引用，不能被删除");
            throw new BusinessException(stringBuilder.toString());
        }
        List<DataFlow> commonVarCountRange =  dataFlowDao.getCommonVarCountRange(businessVariables.getCode(), businessVariables.getAppCode());
        if(!CollectionUtils.isEmpty(commonVarCountRange)){
            stringBuilder = new StringBuilder();
            stringBuilder.append("当前业务变量已经被数据流的数据运算节点引用，数据流code为");
            for (DataFlow sceneTrigger : commonVarCountRange) {
                stringBuilder.append(sceneTrigger.getCode()).append(" ");
            }
            stringBuilder.append("引用，不能被删除");
            throw new BusinessException(stringBuilder.toString());
        }
        List<DataFlow> commonVarCountRangeEq =  dataFlowDao.getCommonVarCountRangeEq(businessVariables.getCode(), businessVariables.getAppCode());
        if(!CollectionUtils.isEmpty(commonVarCountRangeEq)){
            stringBuilder = new StringBuilder();
            stringBuilder.append("当前业务变量已经被数据流的数据运算节点引用，数据流code为");
            for (DataFlow sceneTrigger : commonVarCountRangeEq) {
                stringBuilder.append(sceneTrigger.getCode()).append(" ");
            }
            stringBuilder.append("引用，不能被删除");
            throw new BusinessException(stringBuilder.toString());
        }
        List<DataFlow> commonVarBizParam =  dataFlowDao.getCommonVarBizParam(businessVariables.getCode(), businessVariables.getAppCode());
        if(!CollectionUtils.isEmpty(commonVarBizParam)){
            stringBuilder = new StringBuilder();
            stringBuilder.append("当前业务变量已经被数据流的业务变量节点，数据流code为");
            for (DataFlow sceneTrigger : commonVarBizParam) {
                stringBuilder.append(sceneTrigger.getCode()).append(" ");
            }
            stringBuilder.append("引用，不能被删除");
            throw new BusinessException(stringBuilder.toString());
        }
        // Reached only when no check found a reference. Deletion is by id, while every check used
        // code and appCode, so the caller must pass all three for the same record.
        businessVariablesDao.deleteBusinessVariables(businessVariables.getId());
    }

    /**
     * Depth-first search of a filter tree for a "commonvar" item whose right side equals the code
     * or the data name. It returns the running count. For example, items [A with children [], B of
     * type commonvar whose right is the data name] with index 0: A does not match and its empty
     * children return 0, then B matches and 1 is returned.
     */
    private int getBusinessVariables(List<FilterConditions> items, String code, String dataName, int index) {
        if (CollectionUtils.isEmpty(items)) {
            return index;
        }
        for (FilterConditions item : items) {
            // A matching item returns at once, so its own children and its later siblings are not
            // examined.
            if ("commonvar".equals(item.getType()) && (code.equals(item.getRight()) || dataName.equals(item.getRight()))) {
                index++;
                return index;
            }
            // Children are searched with the running count, so a hit deep in the tree carries up.
            // The loop then continues over the siblings, so the result can exceed 1, but the
            // caller only tests for a value above 0.
            index = getBusinessVariables(item.getItems(), code, dataName, index);
        }
        return index;
    }

    @Override
    public void updateBusinessVariables(BusinessVariables businessVariables) {
        // The name and the data name are checked on update, and a match with the same id is
        // allowed.
        BusinessVariables byName = businessVariablesDao.findByName(businessVariables.getName(), businessVariables.getAppCode());
        if(byName != null && !businessVariables.getId().equals(byName.getId())){
            throw new BusinessException("说明不能重复");
        }
        BusinessVariables byField = businessVariablesDao.findByField(businessVariables.getData_name(), businessVariables.getAppCode());
        if(byField != null && !businessVariables.getId().equals(byField.getId())){
            throw new BusinessException("字段不能重复");
        }

        // Same source default as on save.
        if (StringUtils.isEmpty(businessVariables.getSource())) {
            businessVariables.setSource(SourceEnum.CUSTOM.getType());
        }
        // Only the edit audit fields are set here; the create fields are left as the caller
        // supplies them.
        UserPO user = UserHelper.getCurrentUser();
        String userName = user.getNickName()+"("+user.getName()+")";
        businessVariables.setEditBy(userName);
        businessVariables.setEditDate(new Date());
        // The code is recomputed, so changing data_name on update also changes the code.
        businessVariables.setCode(businessVariables.getAppCode() + "_" + businessVariables.getData_name());
        translateBusinessVariables(businessVariables);
        businessVariablesDao.updateBusinessVariables(businessVariables);
    }

    @Override
    public void dealHistoryData() {
        // Sets the source of every stored record to the custom type, whatever it held before, and
        // writes them back in one batch. With no records it writes nothing.
        List<BusinessVariables> businessVariables = businessVariablesDao.getAll();
        if(CollUtil.isEmpty(businessVariables)){
            return;
        }
        businessVariables.forEach(x->x.setSource(SourceEnum.CUSTOM.getType()));
        businessVariablesDao.batchSave(businessVariables);
    }

    @Override
    public PageVo<BusinessVariables> getBusinessVariablesPage(BusinessVariablesPageRequest businessVariables) {
        return businessVariablesDao.getBusinessVariablesPage(businessVariables);
    }

    @Override
    public void addSysVariables(List<BusinessVariables> businessVariables) {
        // Existing system variables are those stored under appCode "SYSTEM-VARIABLE", and they are
        // compared by data_name only.
        List<BusinessVariables> systemVars = businessVariablesDao.find(new Query(Criteria.where("appCode").is("SYSTEM-VARIABLE")));
        List<String> dataNames = systemVars.stream().map(BusinessVariables::getData_name).collect(Collectors.toList());
        // removeIf edits the caller's list in place, so the list must be mutable. Afterwards it
        // holds only data names that are not yet stored.
        businessVariables.removeIf(e -> dataNames.contains(e.getData_name()));
        if (CollectionUtils.isEmpty(businessVariables)) {
            log.info("需要新增的系统变量已经存在");
            return;
        }
        // 需要为系统变量添加一份系统的
        for (BusinessVariables variable : businessVariables) {
            // These are inserted as given, with no code derivation, translation or audit stamping.
            businessVariablesDao.insertBusinessVariables(variable);
        }
        // Each application with appType 6 receives its own copy of every new variable.
        List<Application> apps = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("appType").is(6)), Application.class);
        List<String> appCodes = apps.stream().map(Application::getCode).collect(Collectors.toList());

        for (String code : appCodes) {
            for (BusinessVariables variable : businessVariables) {
                BusinessVariables var = new BusinessVariables();
                BeanUtils.copyProperties(variable, var);
                // Clearing the id makes each insert create a new record rather than reusing the
                // template's id. copyProperties carries the other properties across.
                var.setId(null);
                var.setAppCode(code);
                // Each copy gets the same code format as save, e.g. app code "crm" and data name
                // "today" give "crm_today".
                var.setCode(code + "_" + var.getData_name());
                var.setEditBy("admin");
                var.setCreateBy("admin");
                var.setEditDate(new Date());
                var.setCreateDate(new Date());
                var.setSource("system");
                businessVariablesDao.insertBusinessVariables(var);
            }
            log.info("系统业务变量新增成功appCode:{}", code);
        }
    }

    private void translateBusinessVariables(BusinessVariables businessVariables) {
        //翻译
        Map<String, String> translateReq = new HashMap<>();
        // Only the name and description are sent for translation, and the returned map replaces
        // lang as a whole.
        translateReq.put("name", businessVariables.getName());
        translateReq.put("description", businessVariables.getDescription());
        Map<String, MultiLanguageDTO> translateMultiLanguageDTO = translateService.getTranslateMultiLanguageDTO(translateReq);
        businessVariables.setLang(translateMultiLanguageDTO);
    }

}
