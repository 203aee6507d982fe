/*
 * Reads and maintains application parameters stored in MongoDB. It builds form field
 * configurations for a parameter category and scene, fills them with one stored parameter's values
 * in the requested locale, and lists parameters with localized names. Saves, updates and deletes
 * go through the multi-version repository decorator, then through AppParamInteractiveServiceImpl,
 * which writes or removes the per-field form of the data, and each change is added to
 * RecordCommitLocal. For BASE parameters in the APPLICATION scene, saves and updates also maintain
 * a per-parameter "mechanismVariable" action and a shared per-application "_DataPulling" action
 * through ActionService. The parameter is written before the data-pulling action is rebuilt,
 * because that action is built from all stored BASE parameters of the application.
 */
package com.drarenor.athena.service.application.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.common.component.ComponentTypeEnum;
import com.drarenor.athena.common.component.bo.StructuredComponentBO;
import com.drarenor.athena.constant.SceneCodeEnum;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationParamMongoDao;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataVo;
import com.drarenor.athena.dto.action.FindActionsResDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.action.vo.CommonActionVo;
import com.drarenor.athena.dto.application.ApplicationParamByCodesDto;
import com.drarenor.athena.dto.application.ApplicationParamConfigDto;
import com.drarenor.athena.dto.application.GetApplicationParamByCodesDto;
import com.drarenor.athena.dto.application.SelectOptionsDto;
import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.domain.application.ApplicationParamConfig;
import com.drarenor.athena.mongodb.domain.application.ApplicationParamRelation;
import com.drarenor.athena.mongodb.domain.application.VariableDefinition;
import com.drarenor.athena.mongodb.domain.component.ComponentStructuredList;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.application.ApplicationParamService;
import com.drarenor.athena.service.extendField.ExtendFieldService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.LanguageUtil;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Spring singleton whose only state is its injected collaborators, so every request's data travels
 * through method arguments and return values.
 */
@Slf4j
@Service
public class ApplicationParamServiceImpl implements ApplicationParamService {
    
    
    /**
     * Converts a parameter into, and removes it from, its per-field form;
     * exchangeParamFormatToSave and deleteAppParam call it.
     */
    @Autowired
    AppParamInteractiveServiceImpl appParamInteractiveServiceImpl;

    @Autowired
    ExtendFieldService extendFieldService;

    /**
     * Reads and writes the versioned documents: ApplicationParam, VariableDefinition and
     * ComponentStructuredList.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    /**
     * Reads the definition documents, ApplicationParamRelation and ApplicationParamConfig, that
     * describe which fields a category shows and how each field is configured.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    @Qualifier("actionServiceImpl")
    @Lazy
    private ActionService actionService;
    /**
     * Filled by the setter below rather than by field injection.
     */
    private ApplicationParamMongoDao applicationParamMongoDao;
    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;
    @Autowired
    private ApplicationMongoDao applicationMongoDao;
    @Autowired
    private TranslateService translateService;
    /**
     * Setter injection for the parameter DAO used by queryParamNameLang and by the data-pulling
     * action builders.
     */
    @Autowired
    public void setApplicationParamMongoDaoMongoDao(ApplicationParamMongoDao applicationParamMongoDao) {
        this.applicationParamMongoDao = applicationParamMongoDao;
    }

    /**
     * Gathers the ApplicationParamRelation documents whose code equals paramCatg or sceneCatg
     * (only sceneCatg for FROMAPI). It then loads each related field's ApplicationParamConfig,
     * localizes it, copies it into a DTO with its options, and returns the DTOs sorted. The
     * relations go into a HashSet, so relations that are equal under ApplicationParamRelation's
     * equality produce one DTO.
     */
    @Override
    public List<ApplicationParamConfigDto> getAppParamConfigsByCatg(String paramCatg, String sceneCatg, String locale, Boolean isNew, String type)
        throws NoSuchFieldException, IllegalAccessException {
        //数据以code-中英文-hint为触发点，因此进行数据回显时应依据code展示
        Set<ApplicationParamRelation> allFields = new HashSet<>();

        //筛选相关参数
        Query query = new Query();
        // This sceneCatg query serves both branches: it is the only lookup for FROMAPI and the
        // second lookup otherwise.
        query.addCriteria(Criteria.where("code")
            .is(sceneCatg));

        //如果是API数据管理中的查询页，仅需要取场景类型中的参数
        if("FROMAPI".equals(sceneCatg)) {
            // FROMAPI query pages use only the fields attached to the scene code itself, not those
            // of a parameter category.
            List<ApplicationParamRelation> paramFields = this.mongoPrimaryRepositoryDecorator.find(query,
                ApplicationParamRelation.class);
            allFields.addAll(paramFields);
        } else {
            //获得参数类型有的的数据项
            Query query11 = new Query();
            // Relations of the parameter category come first; the scene's relations are added
            // next, and the set merges any that are equal.
            query11.addCriteria(Criteria.where("code")
                .is(paramCatg));
            List<ApplicationParamRelation> paramFields = this.mongoPrimaryRepositoryDecorator.find(query11,
                ApplicationParamRelation.class);
            allFields.addAll(paramFields);

            //获得场景类型有的数据项
            List<ApplicationParamRelation> sceneFields = this.mongoPrimaryRepositoryDecorator.find(query, ApplicationParamRelation.class);
            allFields.addAll(sceneFields);
        }

        //选择API作为参数来源：去除参数定义事件入口
        if ("fromApi".equals(type)) {
            // When the parameter comes from an API, the relation whose fieldCode is
            // linkageParamEvent is removed, so its config never reaches the result.
            allFields = allFields.stream().filter(param -> !param.getFieldCode().equals("linkageParamEvent")).collect(Collectors.toSet());
        }

        List<ApplicationParamConfigDto> applicationParamConfigDtos = new ArrayList<>();
        // Iterating a HashSet gives no fixed order, so the sort at the end sets the order the
        // caller receives.
        for (ApplicationParamRelation apr : allFields) {
            Query query2 = new Query();
            query2.addCriteria(Criteria.where("code")
                .is(apr.getFieldCode()));
            // Each relation's fieldCode is the code of exactly the ApplicationParamConfig document
            // fetched here, one query per relation.
            ApplicationParamConfig apc = this.mongoPrimaryRepositoryDecorator.findOne(query2, ApplicationParamConfig.class);
            // Localization runs on the loaded config before copying, so the DTO receives texts
            // already resolved for the given locale.
            LanguageUtil.processLocaleLanguage(apc, locale);

            ApplicationParamConfigDto temp = new ApplicationParamConfigDto();
            BeanUtils.copyProperties(apc, temp);

            // Attaches the select options chosen for this category and scene.
            this.handleOptions(apc, temp, paramCatg, sceneCatg);

            //如果是新增参数，key可编辑
            if ("key".equals(temp.getCode())&&isNew) {
                // Only the key field of a new parameter becomes editable. For existing parameters
                // it keeps the readOnly value from its config. isNew is unboxed here, so a null
                // argument throws for the key field.
                temp.setReadOnly(false);
            }

            applicationParamConfigDtos.add(temp);
        }
        // Sorting relies on ApplicationParamConfigDto's own Comparable ordering.
        Collections.sort(applicationParamConfigDtos);

        return applicationParamConfigDtos;
    }

    /**
     * Options are kept in a map keyed by category code. The paramCatg entry wins; the sceneCatg
     * entry is used when the first is missing or empty. Example: optionsMap {"APPLICATION": [a,
     * b]} with paramCatg "BASE" and sceneCatg "APPLICATION" yields [a, b]. An absent or empty map
     * yields an empty list. When neither key is present, options ends up null because Map.get
     * returns null.
     */
    private void handleOptions(ApplicationParamConfig apc, ApplicationParamConfigDto apcd, String paramCatg,String sceneCatg) {
        List<SelectOptionsDto> options = new ArrayList<>();
        if(apc.getOptionsMap() != null && !apc.getOptionsMap().isEmpty()){
            options = (List) apc.getOptionsMap().get(paramCatg);
            if(CollectionUtils.isEmpty(options)){
                options = (List) apc.getOptionsMap().get(sceneCatg);
            }
        }
        apcd.setOptions(options);
    }

    /**
     * Returns the column configurations of a table type. The relations coded tableCatg name the
     * column configs, and each config is localized and copied. Unlike getAppParamConfigsByCatg, no
     * options are attached and readOnly is not changed; the list is sorted by the DTO's natural
     * order.
     */
    @Override
    public List<ApplicationParamConfigDto> getAppTableParamConfigsByCatg(String tableCatg, String locale)
        throws NoSuchFieldException, IllegalAccessException {
        Query query = new Query();
        query.addCriteria(Criteria.where("code")
            .is(tableCatg));
        List<ApplicationParamRelation> tableFields = this.mongoPrimaryRepositoryDecorator.find(query, ApplicationParamRelation.class);

        List<ApplicationParamConfigDto> tableParamConfigDtos = new ArrayList<>();
        for (ApplicationParamRelation apr : tableFields) {
            Query query11 = new Query();
            query11.addCriteria(Criteria.where("code")
                .is(apr.getFieldCode()));
            ApplicationParamConfig apc = this.mongoPrimaryRepositoryDecorator.findOne(query11, ApplicationParamConfig.class);
            LanguageUtil.processLocaleLanguage(apc, locale);

            ApplicationParamConfigDto temp = new ApplicationParamConfigDto();
            BeanUtils.copyProperties(apc, temp);
            tableParamConfigDtos.add(temp);
        }
        Collections.sort(tableParamConfigDtos);

        return tableParamConfigDtos;
    }

    /**
     * For the APPLICATION scene with category BASE or TABLE, returns a map: "fromApi" holds
     * parameters of type fromApi and is only present when there are some, and "other" holds those
     * with a null type and is always present. Parameters with any other type appear in neither
     * group. For every other scene or category, the plain list is returned.
     */
    @Override
    public Object getAppParamByAppCode(ApplicationParam appParam, String locale) throws NoSuchFieldException, IllegalAccessException {
        //如果是应用管理APPLICATION（不传入type，应返回全部）
        Map<String, List<ApplicationParam>> result=new HashMap<>();
        // Passing a null type makes queryParamNameLang query without a type filter, so all types
        // are loaded before grouping.
        List<ApplicationParam> applicationParams =this.queryParamNameLang(appParam.getAppCode(), appParam.getParamCatg(), appParam.getSceneCatg(), null, locale);
        if("APPLICATION".equals(appParam.getSceneCatg()) && ("BASE".equals(appParam.getParamCatg()) || "TABLE".equals(appParam.getParamCatg()))){
            //机制规则引用变量参数只展示部分数据
            this.filterTypeProcess(appParam, applicationParams);
            //调整机制规则变量默认值显示
            this.mechanismValueFieldProcess(applicationParams);
            //1.通过对外API引用0..N个变量，将标记为fromApi，引用的机制变量列表要在API处展示
            List<ApplicationParam> fromApiParams = applicationParams.stream().filter(s -> "fromApi".equals(s.getType())).collect(Collectors.toList());
            // The key is omitted instead of mapping to an empty list, so callers must handle its
            // absence.
            if(!CollectionUtils.isEmpty(fromApiParams)){
                result.put("fromApi",fromApiParams);
            }
            //2.如果不是通过对外API创建的变量，它的引用key为空,该数据主要为自定义机制变量展示数据
            List<ApplicationParam> otherParams = applicationParams.stream().filter(s -> s.getType() == null).collect(Collectors.toList());
            // Type null marks parameters defined directly as mechanism variables rather than
            // created through an external API.
            result.put("other",otherParams);
            return result;
        }else{
            return applicationParams;
        }
    }

    /**
     * 通过机制规则code和机制变量名称字符串，过滤变量
     * 参数不为空才执行，否则不执行
     */
    private void filterTypeProcess(ApplicationParam appParam, List<ApplicationParam> applicationParams) {
        // The filter needs a mechanism code, a theory code, at least one data type and some
        // parameters. Without any of these, the list passes through unchanged.
        if(StringUtils.isEmpty(appParam.getMechanismCode())|| StringUtils.isEmpty(appParam.getTheoryCode())
                || CollectionUtils.isEmpty(appParam.getFilterType()) || CollectionUtils.isEmpty(applicationParams)){
            return;
        }

        //过滤需要展示的机制变量
        List<String> variableCode=new ArrayList<>();
        // Loads the structured component tree of the mechanism, whose principles, details and
        // variables drive the filter.
        ComponentStructuredList structure = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("mechanismCode").is(appParam.getMechanismCode())), ComponentStructuredList.class);
        if(Objects.isNull(structure)){
            return;
        }

        // Walks three levels: the principle whose code equals theoryCode, then each principle
        // detail under it, then each variable under a detail. The codes of those variables are
        // collected. Principles with other codes and details without subcomponents are skipped.
        for(StructuredComponentBO principleComponent:structure.getComponents()){
            //找到需要过滤机制规则：原理
            if(ComponentTypeEnum.MechanismPrinciple.equals(principleComponent.getType()) && appParam.getTheoryCode().equals(principleComponent.getCode()) && !CollectionUtils.isEmpty(principleComponent.getSubComponents())){
                for(StructuredComponentBO detail:principleComponent.getSubComponents()){
                    //找到原理项
                    if(ComponentTypeEnum.MechanismPrincipleDetail.equals(detail.getType()) && !CollectionUtils.isEmpty(detail.getSubComponents())){
                        for(StructuredComponentBO variable:detail.getSubComponents()){
                            //变量
                            if(ComponentTypeEnum.MechanismVariable.equals(variable.getType())){
                                variableCode.add(variable.getCode());
                            }
                        }
                    }
                }
            }
        }

        //如果无变量，不处理
        if(CollectionUtils.isEmpty(variableCode)){
            // When the principle holds no variables, the list is left as it was rather than
            // emptied.
            return;
        }

        //匹配需要展示的机制变量
        List<ApplicationParam> result=new ArrayList<>();
        // A parameter stays only if three things hold: a VariableDefinition with its paramCode
        // exists, that code is among the principle's variables, and the definition's dataType is
        // in filterType. This costs one query per parameter.
        for(ApplicationParam param:applicationParams){
            VariableDefinition variableDefinition = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(param.getParamCode())), VariableDefinition.class);
            if(Objects.nonNull(variableDefinition) && variableCode.contains(param.getParamCode()) && appParam.getFilterType().contains(variableDefinition.getDataType())){
                result.add(param);
            }
        }

        //重置需要展示的字段
        applicationParams.clear();
        // The list is refilled in place instead of returned, so the caller's reference sees the
        // filtered contents.
        applicationParams.addAll(result);
    }

    /**
     * 机制变量默认值需要从存储的数据中获取
     */
    private void mechanismValueFieldProcess(List<ApplicationParam> applicationParams) {
        // Nothing to adjust for a null or empty list.
        if(CollectionUtils.isEmpty(applicationParams)){
            return;
        }

        // Each parameter's defaultValue is replaced by the one on its VariableDefinition, matched
        // by code. Parameters without a definition keep their current value.
        applicationParams.forEach(param -> {
            VariableDefinition variableDefinition = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(param.getParamCode())), VariableDefinition.class);
            if(Objects.nonNull(variableDefinition)){
                param.setDefaultValue(variableDefinition.getDefaultValue());
            }
        });
    }

    /**
     * Starts from the empty field configurations for the parameter's category and scene, with
     * isNew false so the key keeps its configured readOnly. It then finds the stored parameter and
     * copies each stored entry's value onto the configuration with the same code. Configurations
     * without a stored entry stay as defaults.
     */
    @Override
    public List<ApplicationParamConfigDto> getAppParamInfoByParamCode(ApplicationParam appParam, String locale) throws NoSuchFieldException, IllegalAccessException {
        List<ApplicationParamConfigDto> appParamConfigs =
            this.getAppParamConfigsByCatg(appParam.getParamCatg(), appParam.getSceneCatg(), locale, false, appParam.getType());

        Query query = new Query();
        query.addCriteria(Criteria.where("appCode")
                .is(appParam.getAppCode())
                        .and("paramCatg")
                        .is(appParam.getParamCatg())
                        .and("sceneCatg")
                        .is(appParam.getSceneCatg())
                        .and("paramCode")
                        .is(appParam.getParamCode())
                        .and("type")
                        .is(appParam.getType()));
        // Type is part of the match. With a null type, Criteria.is(null) matches documents whose
        // type is null or missing, under MongoDB query semantics.
        ApplicationParam applicationParam = this.mongoMultiVersionsRepositoryDecorator.findOne(query, ApplicationParam.class);
        //数据库无该条数据时，仅需返回配置项
        if(applicationParam==null) {
            // With no stored document, this is the blank form used for creating a parameter.
            return appParamConfigs;
        }

        List<ApplicationParamConfigDto> appParamValue = applicationParam.getValue();

        List<ApplicationParamConfigDto> tableFieldConfigs = new ArrayList<>();

        //如果是表格布局：TABLE模式
        if ("TABLE".equals(appParam.getParamCatg())) {
            // For TABLE parameters, the stored tableType entry names the column layout, and the
            // TABLE_FRAME entry holds the stored column values. If no tableType entry exists, the
            // column lookup runs with an empty code.
            String tableType = "";
            List<ApplicationParamConfigDto> tableValue = new ArrayList<>();
            for (ApplicationParamConfigDto apcd : appParamValue) {
                if ("tableType".equals(apcd.getCode())) {
                    tableType = (String)apcd.getValue();
                }
                if ("TABLE_FRAME".equals(apcd.getDisplayType())) {
                    // The stored value is a generic structure. Serializing it to JSON and parsing
                    // it back turns it into typed ApplicationParamConfigDto objects whose codes
                    // can be matched.
                    tableValue = JSON.parseArray(JSON.toJSONString(apcd.getValue()), ApplicationParamConfigDto.class);
                }
            }
            // Loads the column definitions for this table type, then copies onto each column the
            // stored value and lang of the entry with the same code.
            tableFieldConfigs = this.getAppTableParamConfigsByCatg(tableType, locale);
            for (ApplicationParamConfigDto apcd : tableFieldConfigs) {
                String fieldCode = apcd.getCode();

                for (ApplicationParamConfigDto tableTemp : tableValue) {
                    if (fieldCode.equals(tableTemp.getCode())) {
                        // For multilingual columns, the value is the text for the locale taken
                        // from lang["value"]; getNeedLang is unboxed, so a null flag would throw
                        // here.
                        if (apcd.getNeedLang()) {
                            //需要多语言的字段获取对应语言的值
                            apcd.setValue(tableTemp.getLang().get("value").get(locale));
                        } else {
                            apcd.setValue(tableTemp.getValue());
                        }
                        apcd.setLang(tableTemp.getLang());
                    }
                }
            }
        }

        // Matches every configuration against every stored entry by code, so the cost grows with
        // the product of the two list sizes.
        for (ApplicationParamConfigDto apcd : appParamConfigs) {
            String fieldCode = apcd.getCode();
            for (ApplicationParamConfigDto apcdValue : appParamValue) {
                if (fieldCode.equals(apcdValue.getCode())) {
                    //处理表格配置布局
                    if ("TABLE_FRAME".equals(apcdValue.getDisplayType())) {
                        // The TABLE_FRAME field's value becomes the list of filled column
                        // configurations. That list is empty unless the category is TABLE.
                        apcd.setValue(tableFieldConfigs);
                    }
                    else if ("ARRAY_INPUT".equals(apcdValue.getDisplayType())) {
                        if(!ObjectUtils.isEmpty(apcdValue.getValue())){
                            List<Map<String,Object>> valueLang= (List<Map<String, Object>>) apcdValue.getValue();
                            LanguageUtil.processLocaleLanguage(valueLang, locale);
                            apcd.setValue(valueLang);
                        }
                        apcd.setValue(apcdValue.getValue());
                    }
                    //需要多语言的字段获取对应语言的值
                    else if (apcdValue.getNeedLang()) {
                        // Falls back to the stored plain value when the locale has no text.
                        // Example: lang {"value": {"en_US": ""}} with value "订单" and locale en_US
                        // gives "订单".
                        String localeName = StringUtils.isEmpty(apcdValue.getLang().get("value").get(locale)) ? (String)apcdValue.getValue()
                            : apcdValue.getLang().get("value").get(locale);
                        apcd.setValue(localeName);
                        apcd.setLang(apcdValue.getLang());
                    }
                    else{
                        // Entries without special display handling carry their stored value over
                        // unchanged.
                        apcd.setValue(apcdValue.getValue());
                    }
                }
            }
        }

        return appParamConfigs;
    }


    /**
     * 根据应用编号查询参数名称和多语言，如果没有类型，则不按类型筛选
     * @param appCode
     * @param paramCatg
     * @param sceneCatg
     * @param type
     * @param locale
     * @return
     */
    private List<ApplicationParam> queryParamNameLang(String appCode, String paramCatg, String sceneCatg, String type, String locale){
        // Loads the parameters of an application, category and scene, filtered by type only when
        // type is non-empty. It returns copies whose paramName is the localized name and whose
        // value list is cleared. Example: a name entry with value "订单" and lang value {"en_US":
        // "Order"} gives "Order" for en_US and "订单" for a locale with no text.
        List<ApplicationParam> applicationParams;
        if(StringUtils.isEmpty(type)){
            applicationParams = this.applicationParamMongoDao.selectByAppCodeAndParamCatgAndSceneCatg(appCode,paramCatg,sceneCatg);
        }else{
            applicationParams = this.applicationParamMongoDao.selectByAppCodeAndParamCatgAndSceneCatgAndType(appCode,paramCatg,sceneCatg,type);
        }

        List<ApplicationParam> applicationParamDtos = new ArrayList<>();
        for (ApplicationParam ap : applicationParams) {
            ApplicationParam apd = new ApplicationParam();
            // Spring's BeanUtils.copyProperties is shallow, so the copy shares the loaded
            // document's value list. Setting the copy's value to null afterwards only changes the
            // copy's reference.
            BeanUtils.copyProperties(ap, apd);
            List<ApplicationParamConfigDto> value = apd.getValue();
            for (ApplicationParamConfigDto apcd : value) {
                // Only the first name entry is used; the loop stops after it.
                if ("name".equals(apcd.getCode())) {
                    String localeName = StringUtils.isEmpty(apcd.getLang().get("value").get(locale)) ? (String)apcd.getValue()
                        : apcd.getLang().get("value").get(locale);
                    apd.setParamName(localeName);
                    break;
                }
            }

            //剔除value值，对于接口来说，轻量级返回，避免传输过多不必要的数据
            apd.setValue(null);
            // A parameter without a name entry keeps whatever paramName it was stored with.
            applicationParamDtos.add(apd);
        }

        return applicationParamDtos;
    }

    /**
     * Lists the application's BASE parameters in the APPLICATION scene that have a null type. Each
     * becomes a map with actionId plus localized paramName, paramCode and description. Keys for
     * missing entries are simply absent from the map.
     */
    @Override
    public List<Map<String, String>> queryParamApplication(String appCode, String locale) {
        //筛选相关参数
        Query query = new Query();
        query.addCriteria(Criteria.where("appCode")
            .is(appCode).and("paramCatg")
            .is("BASE").and("sceneCatg")
            .is("APPLICATION"));
        // Reads through the multi-version decorator directly, not the DAO used by
        // queryParamNameLang.
        List<ApplicationParam> applicationParams = this.mongoMultiVersionsRepositoryDecorator.find(query,ApplicationParam.class);
        List<Map<String,String>> applicationParamList = new ArrayList<>();
        for (ApplicationParam ap : applicationParams) {
            Map<String,String> map = new HashMap<>();
            List<ApplicationParamConfigDto> value = ap.getValue();
            if(null == ap.getType()){
                map.put("actionId",ap.getActionId());
                // Counts matched entries so the scan stops once name, key and description have all
                // been read. A repeated code also raises the count.
                int count = 0;
                for (ApplicationParamConfigDto applicationParam : value) {
                    if("name".equals(applicationParam.getCode()) ){
                        map.put("paramName",this.getValueByCode(applicationParam,locale));
                        count++;
                    }
                    if("key".equals(applicationParam.getCode())){
                        map.put("paramCode",this.getValueByCode(applicationParam,locale));
                        count++;
                    }
                    if("description".equals(applicationParam.getCode())){
                        map.put("description",this.getValueByCode(applicationParam,locale));
                        count++;
                    }
                    if(count == 3){
                        break;
                    }
                }
                applicationParamList.add(map);
            }
        }
        return applicationParamList;
    }

    /**
     * Returns the text for the locale from lang["value"], or the plain value cast to String when
     * that map is empty or has no text for the locale.
     */
    private String getValueByCode(ApplicationParamConfigDto applicationParam,String locale) {
        Map<String,String> paramLang = applicationParam.getLang().get("value");
        String param = null;
        if(MapUtils.isNotEmpty(paramLang))param = paramLang.get(locale);
        if(StringUtils.isEmpty(param)){
            param = (String)applicationParam.getValue();
        }
        return param;
    }

    @Override
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public void saveAppParam(ApplicationParam appParam) throws Exception {
        // Fills paramName and paramCode from the value entries before the uniqueness check, since
        // that check reads paramCode.
        this.addParamNameAndCode(appParam);
        // Codes must be unique across all applications: paramCodeExistOrNot searches by paramCode
        // alone, and the error names the application that already holds the code.
        String existAppCode = this.paramCodeExistOrNot(appParam);
        if (StrUtil.isNotEmpty(existAppCode)) {
            throw new Exception("The parameter code already exists in application : " + existAppCode);
        }

        //如果是机制规则-应用-机制变量类型，需要保存自定义机制变量到取变量管道中
        if("BASE".equals(appParam.getParamCatg()) && "APPLICATION".equals(appParam.getSceneCatg())){
            // The mechanism-variable action is created before the insert, so the inserted document
            // already carries its actionId.
            String actionId = this.saveGetMechanismVariableAction(appParam);
            appParam.setActionId(actionId);
        }

        // Conversion to the per-field form runs before the insert. A failure raises
        // BusinessException, and the insert does not happen.
        this.exchangeParamFormatToSave(appParam);
        ApplicationParam ap2 = this.mongoMultiVersionsRepositoryDecorator.insert(appParam);

        //生成取数管道（更新机制使用取数管道，先保存机制变量再创建，更新亦然）
        if("BASE".equals(appParam.getParamCatg()) && "APPLICATION".equals(appParam.getSceneCatg())){
            // Runs after the insert, because the data-pulling action lists every stored BASE
            // parameter of the application, including this one.
            this.saveDataPullingAction(appParam);
        }

        // Records the inserted document as a JSON object under the applicationParam entity with
        // operation "create".
        RecordCommitLocal.add(new OperationRecordWrapper(ap2.getAppCode(), "applicationParam",
                JSON.parseObject(JSON.toJSONString(ap2)), "create"));
    }

    //保存自定义机制变量到取变量管道中，并返回actionId
    private String saveGetMechanismVariableAction(ApplicationParam appParam) {
        // The action built from the parameter decides the actionId: an existing one on the
        // parameter, or a newly generated one. That id is returned for the caller to store.
        CommonActionVo commonActionVo = this.generateActionByParam(appParam);

        this.actionService.saveAction(commonActionVo);

        return commonActionVo.getActionId();
    }

    //生成取数管道
    private void saveDataPullingAction(ApplicationParam appParam) {
        // Each application has a single data-pulling action with id appCode + "_DataPulling"; for
        // appCode "crm" that is "crm_DataPulling". It is created when absent and updated
        // otherwise, and both paths rebuild its full request parameter list.
        String appCode = appParam.getAppCode();
        String actionId = appCode + "_DataPulling";
        ActionMetaData actionMetaData = actionMetadataMongoDao.findByActionId(actionId);
        if(null==actionMetaData){
            CommonActionVo commonActionVo = this.generateDataPullingActionByParam(appParam);
            this.actionService.saveAction(commonActionVo);
        }else{
            CommonActionVo commonActionVo = this.updateDataPullingActionByParam(appParam,actionMetaData);
            this.actionService.updateAction(commonActionVo);
        }
    }

    //更新取变量管道中的自定义机制变量
    private void updateGetMechanismVariableAction(ApplicationParam appParam) {
        // Reuses the parameter's actionId when present, so the existing mechanism-variable action
        // is overwritten rather than a second one created.
        CommonActionVo commonActionVo = this.generateActionByParam(appParam);

        this.actionService.updateAction(commonActionVo);
    }

    /**
     * The action's single response field is named after paramCode, typed string and required. Its
     * description and the action's multilingual name come from the name entry's lang["value"] map.
     * The label "GetMechanismVariableAction" and the type "mechanismVariable" are fixed.
     */
    private CommonActionVo generateActionByParam(ApplicationParam appParam) {
        //取变量管道的多语言及必填字段
        MultiLanguageDTO<String> paramNameMulti = new MultiLanguageDTO<>();
        // With no name entry, or no lang map under it, the descriptions stay an empty
        // MultiLanguageDTO.
        ApplicationParamConfigDto nameParam = appParam.getValue().stream().filter(item -> "name".equals(item.getCode())).findAny().orElse(null);
        if(nameParam!=null){
            Map<String, Map<String,String>> lang = nameParam.getLang();
            if (lang != null) {
                Map<String, String> nameMap = lang.get("value");
                if (nameMap != null) {
                    // The JSON round trip maps the locale-to-text entries onto MultiLanguageDTO
                    // properties with matching names.
                    paramNameMulti = JSON.parseObject(JSON.toJSONString(nameMap), MultiLanguageDTO.class);
                }
            }
        }
        ApiDataFieldMetadataDTO response_object = new ApiDataFieldMetadataDTO();
        response_object.setData_name(appParam.getParamCode());
        response_object.setData_type("string");
        response_object.setDescription(paramNameMulti);
        response_object.setFullPath(appParam.getParamCode());
        response_object.setRequired("true");

        CommonActionVo commonActionVo = new CommonActionVo();
        Map<String, MultiLanguageDTO> langMap = new HashMap<>();
        langMap.put("actionName",paramNameMulti);
        //CommonActionVo中get_var_GetMechanismVariableAction 作为固定code
        String actionId = appParam.getActionId();
        // A blank actionId gets a new one: the fixed prefix followed by the current time formatted
        // as yyyyMMddHHmmss, fourteen digits to the second.
        commonActionVo.setActionId(StrUtil.isBlank(actionId) ? ("get_var_GetMechanismVariableAction"+ DateUtil.format(new Date(),"yyyyMMddHHmmss")) : actionId);
        // paramName was set from the name entry by addParamNameAndCode earlier in the save or
        // update.
        commonActionVo.setActionName(appParam.getParamName());
        commonActionVo.setApplication(appParam.getAppCode());
        commonActionVo.setLabel("GetMechanismVariableAction");
        commonActionVo.setLang(langMap);
        commonActionVo.setResponse_object(response_object);
        commonActionVo.setType("mechanismVariable");
        // variableName carries the paramCode. updateAppParam later uses it to find this action
        // again when the parameter has lost its actionId.
        commonActionVo.setVariableName(appParam.getParamCode());
        return commonActionVo;
    }

    /**
     * Builds a new data-pulling action for the application. Its Chinese name is built from the
     * application's name and translated into a multilingual map. Its request parameters are all
     * stored parameters of the same application, category and scene, and its field relations link
     * those parameters to other actions' fields.
     */
    private CommonActionVo generateDataPullingActionByParam(ApplicationParam appParam) {
        CommonActionVo commonActionVo = new CommonActionVo();
        commonActionVo.setActionId(appParam.getAppCode() + "_DataPulling");
        // The name requires the application document for appCode.
        Application application = applicationMongoDao.getApplication(appParam.getAppCode());
        String actionName = "获取" + application.getName() + "机制变量";
        commonActionVo.setActionName(actionName);
        commonActionVo.setApplication(appParam.getAppCode());
        commonActionVo.setLabel("DataPullingAction");
        Map<String,String> content=new HashMap<>();
        content.put("actionName",actionName);
        Map<String, MultiLanguageDTO> multiLanguageMap = translateService.getTranslateMultiLanguageDTO(content);
        commonActionVo.setLang(multiLanguageMap);
        commonActionVo.setType("DATA_PULLING");
        //字段列表
        List<ApplicationParam> applicationParams = applicationParamMongoDao.selectByAppCodeAndParamCatgAndSceneCatg(appParam.getAppCode(), appParam.getParamCatg(), appParam.getSceneCatg());
        if(!CollectionUtils.isEmpty(applicationParams)){
            commonActionVo.setRequest_parameters(applicationParams.stream().map(p->{
                ApiDataFieldMetadataDTO param = this.convertApplicationParamToActionParam(p);
                return param;
            }).collect(Collectors.toList()));
        }
        //字段映射关系
        List<ApiDataFieldMetadataDTO> requestParameters = commonActionVo.getRequest_parameters();
        // Each request parameter's fullPath is its paramCode. These paths are used to find actions
        // that create fields with the same path.
        List<String> fullPaths = requestParameters.stream().map(ApiDataFieldMetadataDTO::getFullPath).collect(Collectors.toList());
        List<FindActionsResDto> findActionsResDtos = actionService.findActionsByFullPaths(fullPaths);
        this.matchActionFieldRelation(commonActionVo, findActionsResDtos);

        return commonActionVo;
    }

    /**
     * Rebuilds an existing data-pulling action. Its id, name, label, lang, type and response
     * object are kept from the stored metadata. Only the request parameters and field relations
     * are recomputed from the currently stored parameters.
     */
    private CommonActionVo updateDataPullingActionByParam(ApplicationParam appParam,ActionMetaData actionMetaData) {
        CommonActionVo commonActionVo = new CommonActionVo();
        commonActionVo.setActionId(actionMetaData.getActionId());
        commonActionVo.setActionName(actionMetaData.getActionName());
        commonActionVo.setApplication(appParam.getAppCode());
        commonActionVo.setLabel(actionMetaData.getLabel());
        commonActionVo.setLang(actionMetaData.getLang());
        commonActionVo.setType(actionMetaData.getType());
        commonActionVo.setResponse_object(actionMetaData.getResponse_object());
        //字段列表
        List<ApplicationParam> applicationParams = applicationParamMongoDao.selectByAppCodeAndParamCatgAndSceneCatg(appParam.getAppCode(), appParam.getParamCatg(), appParam.getSceneCatg());
        if(!CollectionUtils.isEmpty(applicationParams)){
            commonActionVo.setRequest_parameters(applicationParams.stream().map(p->{
                ApiDataFieldMetadataDTO param = this.convertApplicationParamToActionParam(p);
                return param;
            }).collect(Collectors.toList()));
        }
        //字段映射关系
        List<ApiDataFieldMetadataDTO> requestParameters = commonActionVo.getRequest_parameters();
        List<String> fullPaths = requestParameters.stream().map(ApiDataFieldMetadataDTO::getFullPath).collect(Collectors.toList());
        List<FindActionsResDto> findActionsResDtos = actionService.findActionsByFullPaths(fullPaths);
        this.matchActionFieldRelation(commonActionVo, findActionsResDtos);

        return commonActionVo;
    }

    /**
     * Converts one stored parameter into a request field. Value entries are indexed by code, and
     * the first entry wins on repeated codes. data_name and fullPath are the paramCode, data_type
     * is the dataType entry's value as text, and the description comes from the description
     * entry's lang["value"].
     */
    private ApiDataFieldMetadataDTO convertApplicationParamToActionParam(ApplicationParam applicationParam) {
        ApiDataFieldMetadataDTO param = new ApiDataFieldMetadataDTO();
        List<ApplicationParamConfigDto> values = applicationParam.getValue();
        Map<String, ApplicationParamConfigDto> codeValueMap = CollectionUtils.isEmpty(values) ? new HashMap<>() : values.stream().collect(Collectors.toMap(k -> k.getCode(), v -> v,(a,b)->a));

        param.setData_name(applicationParam.getParamCode());
        param.setFullPath(applicationParam.getParamCode());
        if(null!=codeValueMap.get("dataType")&& null != codeValueMap.get( "dataType").getValue()){
            param.setData_type(codeValueMap.get("dataType").getValue().toString());
        }
        Object required=null;
        if(null!=codeValueMap.get( "required")){
            required=codeValueMap.get( "required").getValue();
        }
        // Required becomes "true" only when the stored value is the Boolean true. A String "true"
        // or a missing entry gives "false".
        param.setRequired(Boolean.valueOf(Boolean.TRUE.equals(required)).toString());
        if(null!=codeValueMap.get( "description") && null!= codeValueMap.get( "description").getLang()){
            Map<String, Map<String, String>> lang = codeValueMap.get( "description").getLang();
            Map<String, String> valueLang = lang.get("value");
            if(!CollectionUtils.isEmpty(valueLang)){
                param.setDescription(JSON.parseObject(JSON.toJSONString(valueLang),MultiLanguageDTO.class));
            }

        }
        return param;
    }

    /**
     * Builds the MapsTo relations from this action's request fields to fields that other actions
     * create with the same fullPath. If the action has no request parameters or no actions were
     * found, it returns without setting relations.
     */
    private void matchActionFieldRelation(CommonActionVo commonActionVo, List<FindActionsResDto> findActionsResDtos) {
        if(null==commonActionVo || CollectionUtils.isEmpty(commonActionVo.getRequest_parameters()) ||CollectionUtils.isEmpty(findActionsResDtos)){
            return;
        }
        //通过字段全路径，将该取数管道变量字段配置到关系的上下管道字段上
        //字段发送管道列表
        List<ApiDataFieldMetadataVo> apiDataFieldMetadataVos = new ArrayList<>();
        for(FindActionsResDto actionDto :findActionsResDtos){
            List<ApiDataFieldMetadataDTO> createFields = actionDto.getCreateFields();
            if(CollectionUtils.isEmpty(createFields))continue;

            // Flattens every action's created fields into one list, each tagged with the actionId
            // that creates it.
            createFields.forEach(f->{
                ApiDataFieldMetadataVo apiDataFieldMetadataVo = new ApiDataFieldMetadataVo();
                BeanUtils.copyProperties(f,apiDataFieldMetadataVo);
                apiDataFieldMetadataVo.setActionId(actionDto.getActionId());
                apiDataFieldMetadataVos.add(apiDataFieldMetadataVo);
            });
        }
        // Fields with a blank fullPath are dropped. The rest are grouped by fullPath, so one path
        // can map to fields of several actions.
        Map<String, List<ApiDataFieldMetadataVo>> map = apiDataFieldMetadataVos.stream().filter(f-> org.apache.commons.lang3.StringUtils.isNotBlank(f.getFullPath())).collect(Collectors.groupingBy(f -> f.getFullPath()));

        List<ActionFieldRelation> actionFieldRelations = new ArrayList<>();
        List<ApiDataFieldMetadataDTO> requestParameters = commonActionVo.getRequest_parameters();
        for(ApiDataFieldMetadataDTO param : requestParameters){
            String fullPath = param.getFullPath();

            List<ApiDataFieldMetadataVo> fieldList = map.get(fullPath);
            if(CollectionUtils.isEmpty(fieldList))continue;

            // One relation per matching field. Example: request field "orderNo" with actions A and
            // B both creating "orderNo" gives two relations, each starting at this action's
            // orderNo and ending at A's or B's orderNo.
            actionFieldRelations.addAll(fieldList.stream().map(f->{
                ActionFieldRelation fieldRelation = new ActionFieldRelation();
                fieldRelation.setEndActionId(f.getActionId());
                fieldRelation.setEndFieldFullPath(f.getFullPath());
                fieldRelation.setRelationType("MapsTo");
                fieldRelation.setStartActionId(commonActionVo.getActionId());
                fieldRelation.setStartFieldFullPath(param.getFullPath());
                return fieldRelation;
            }).collect(Collectors.toList()));
        }

        // Replaces any relations already on the action with the computed list.
        commonActionVo.setActionFieldRelations(actionFieldRelations);
    }

    /**
     * 参数更新，即数据库应存在该数据
     *
     * @param appParam
     * @throws Exception
     */
    @Override
    @Transactional
    @OperationRecordCommit
    public void updateAppParam(ApplicationParam appParam) throws Exception {
        // Fills paramName and paramCode, then requires that the code exists somewhere. The check
        // is across all applications, not only this one.
        this.addParamNameAndCode(appParam);
        String existAppCode = this.paramCodeExistOrNot(appParam);
        if (StrUtil.isEmpty(existAppCode)) {
            throw new Exception("Parameter information does not exist!");
        }

        // The stored document must match application, scene, code, category and type. The request
        // values are copied onto it, except objectId, createBy and createDate, so the document's
        // identity and creation metadata survive the update.
        Query query = new Query().addCriteria(Criteria.where("appCode")
            .is(appParam.getAppCode())
                .and("sceneCatg")
                .is(appParam.getSceneCatg())
                .and("paramCode")
                .is(appParam.getParamCode())
                .and("paramCatg")
                .is(appParam.getParamCatg())
                .and("type").is(appParam.getType()));
        ApplicationParam ap = this.mongoMultiVersionsRepositoryDecorator.findOne(query, "applicationParam", ApplicationParam.class);
        if (null == ap) {
            throw new Exception("The current storage parameter format is incorrect!");
        }

        // A request without an actionId keeps the stored one, so the linked mechanism-variable
        // action is updated rather than replaced.
        if (StrUtil.isBlank(appParam.getActionId()) && StrUtil.isNotBlank(ap.getActionId())) {
            appParam.setActionId(ap.getActionId());
        }

        //如果修改的字段不同，注意一一赋值
        BeanUtils.copyProperties(appParam, ap
            , new String[] {
                "objectId"
                , "createBy"
                , "createDate"
            }
        );
        // The per-field conversion is given the incoming request object, not the stored document.
        this.exchangeParamFormatToSave(appParam);

        // For a BASE APPLICATION parameter whose stored document has no actionId, an existing
        // mechanismVariable action is looked up by application and variableName. The first match's
        // id is set on both objects: on the stored one so it is persisted, on the request so the
        // action update reuses it.
        if("BASE".equals(appParam.getParamCatg()) && "APPLICATION".equals(appParam.getSceneCatg())  &&StrUtil.isBlank(ap.getActionId())){
            Query queryAction = new Query(Criteria.where("application").is(appParam.getAppCode()).and("type").is("mechanismVariable").and("variableName").is(appParam.getParamCode()));
            List<ActionMetaData> actionMetaDataList = actionMetadataMongoDao.find(queryAction);
            if(CollectionUtil.isNotEmpty(actionMetaDataList)){
                ap.setActionId(actionMetaDataList.get(0).getActionId());
                appParam.setActionId(ap.getActionId());
            }
        }

        // Saves the stored document that now carries the copied request values.
        ApplicationParam ap2 = this.mongoMultiVersionsRepositoryDecorator.save(ap);

        // Runs after the save so the rebuilt data-pulling action reads the updated parameter.
        if("BASE".equals(appParam.getParamCatg()) && "APPLICATION".equals(appParam.getSceneCatg())){
            //更新取变量管道中的数据
            this.updateGetMechanismVariableAction(appParam);
            //生成取数管道（更新机制使用取数管道，先保存机制变量再创建，更新亦然）
            this.saveDataPullingAction(appParam);
        }

        // Records the saved document with operation "update", mirroring the create record in
        // saveAppParam.
        RecordCommitLocal.add(new OperationRecordWrapper(ap2.getAppCode(), "applicationParam",
                JSON.parseObject(JSON.toJSONString(ap2)), "update"));
    }

    /**
     * 判断应用程序参数code是否已经存在且返回其所在应用编号
     * 
     * @param appParam
     * @return
     */
    @Override
    public String paramCodeExistOrNot(ApplicationParam appParam) {
        // Returns the appCode of a stored parameter with the given paramCode in any application,
        // category or scene, or an empty string when none exists. Callers test the result with
        // isEmpty or isNotEmpty.
        String existAppCode = "";
        String paramCode = appParam.getParamCode();

        //查询applicationParam中是否存在该应用程序参数
        ApplicationParam ap = this.mongoMultiVersionsRepositoryDecorator.findOne(new Query().addCriteria(Criteria.where("paramCode")
            .is(paramCode)),
            "applicationParam", ApplicationParam.class);
        if (null != ap) {
            existAppCode = ap.getAppCode();
        }

        return existAppCode;
    }

    //调用转换服务
    private void exchangeParamFormatToSave(ApplicationParam appParam) {
        //将存储数据处理成每张表多字段的形式,数据拆分后才能独立对字段进行管理
        try {
            // Any exception from the conversion is rethrown as BusinessException with the original
            // as its cause, after an error is logged.
            this.appParamInteractiveServiceImpl.saveParamToDatabase(appParam);
        } catch (Exception e) {
            log.error("数据保存成功，转换数据为参数形式失败！");
            throw new BusinessException("Failed to convert data to parameter format!",e);
        }
    }

    /**
     * Derives paramName and paramCode from the value entries. For FROMAPI parameters without a
     * category, the code joins the queryApi and updateApi values with an underscore: "listOrders"
     * and "saveOrder" give "listOrders_saveOrder", and missing entries leave empty parts such as
     * "_". Other parameters take the name and key entries. Values are cast to String, so a
     * non-String value throws ClassCastException.
     */
    private void addParamNameAndCode(ApplicationParam appParam) {
        List<ApplicationParamConfigDto> value = appParam.getValue();

        //提取parameter对象，方便后续插入
        if (appParam.getParamCatg() == null && "FROMAPI".equals(appParam.getSceneCatg())) {
            String queryApi = "";
            String updateApi = "";
            for (ApplicationParamConfigDto apcd : value) {
                if ("name".equals(apcd.getCode())) {
                    appParam.setParamName((String)apcd.getValue());
                } else if ("queryApi".equals(apcd.getCode())) {
                    queryApi = (String)apcd.getValue();
                } else if ("updateApi".equals(apcd.getCode())) {
                    updateApi = (String)apcd.getValue();
                }
            }
            appParam.setParamCode(queryApi+"_"+updateApi);
        } else {
            for (ApplicationParamConfigDto apcd : value) {
                if ("name".equals(apcd.getCode())) {
                    appParam.setParamName((String)apcd.getValue());
                } else if ("key".equals(apcd.getCode())) {
                    appParam.setParamCode((String)apcd.getValue());
                }
                // The check reads the fields on appParam, so values already present on the
                // incoming object count toward stopping the scan early.
                if (!StringUtils.isEmpty(appParam.getParamName()) && !StringUtils.isEmpty(appParam.getParamCode())) {
                    //退出循环
                    break;
                }
            }
        }
    }

    /**
     * @param appParam
     * @return 是否删除成功
     * @throws Exception
     */
    @Override
    @Transactional
    @OperationRecordCommit
    public Boolean deleteAppParam(ApplicationParam appParam) throws Exception {
        // Finds the parameter by application and code and refuses to delete a fromApi parameter
        // that an API parameter still references. It then deletes the document, records it,
        // removes its per-field data and deletes its extension fields.
        Query query = new Query();
        query.addCriteria(Criteria.where("appCode")
            .is(appParam.getAppCode())
            .and("paramCode")
            .is(appParam.getParamCode()));
        ApplicationParam ap = this.mongoMultiVersionsRepositoryDecorator.findOne(query, ApplicationParam.class);
        if (ap == null) {
            throw new Exception("Current parameter does not exist!");
        }

        //判断该参数是否为API中参数
        if("fromApi".equals(ap.getType())){
            Query query11 = new Query();
            // Criteria.is(null) on paramCatg matches FROMAPI documents whose category is null or
            // missing, the same shape addParamNameAndCode handles.
            query11.addCriteria(Criteria.where("appCode").is(appParam.getAppCode()).and("paramCatg").is(null).and("sceneCatg").is("FROMAPI"));
            List<ApplicationParam> apList = this.mongoMultiVersionsRepositoryDecorator.find(query11, ApplicationParam.class);
            for(ApplicationParam temp : apList) {
                List<ApplicationParamConfigDto> value = temp.getValue();
                for (ApplicationParamConfigDto apcd : value) {
                    if ("API_PARAM_DEFINITION".equals(apcd.getDisplayType())) {
                        // API_PARAM_DEFINITION entries list the linked parameters. An empty value
                        // is treated as an empty list; otherwise the JSON round trip turns the
                        // stored structure into ApplicationParam objects to read their codes.
                        List<ApplicationParam> relaParamList = ObjectUtils.isEmpty(apcd.getValue())?new ArrayList<>():JSON.parseArray(JSON.toJSONString(apcd.getValue()), ApplicationParam.class);
                        List<String> paramCode = new ArrayList<>();
                        relaParamList.forEach(relaParam -> {
                            paramCode.add(relaParam.getParamCode());
                        });
                        if (paramCode.contains(appParam.getParamCode())) {
                            // The message names the API parameter that holds the reference, so the
                            // user knows what to unlink first.
                            throw new Exception("The current parameter is already associated with a parameter from API:" + temp.getParamName() + ", please disassociate and try again!");
                        }
                    }
                }
            }
        }

        Query query2 = new Query();
        query2.addCriteria(Criteria.where("appCode")
            .is(appParam.getAppCode())
            .and("paramCatg")
            .is(appParam.getParamCatg())
            .and("sceneCatg")
            .is(appParam.getSceneCatg())
            .and("paramCode")
            .is(appParam.getParamCode()));
        // This delete also matches the request's category and scene, so it removes only documents
        // whose four values all match the request.
        this.mongoMultiVersionsRepositoryDecorator.delete(query2, ApplicationParam.class);

        // Records the document loaded before the delete, since it no longer exists in the store.
        RecordCommitLocal.add(new OperationRecordWrapper(ap.getAppCode(), "applicationParam",
                JSON.parseObject(JSON.toJSONString(ap)), "delete"));

        // Removes the per-field records that exchangeParamFormatToSave wrote when the parameter
        // was saved.
        this.appParamInteractiveServiceImpl.deleteParamFromDatabase(appParam);

        // Extension fields are keyed by paramCode and by a scene chosen from sceneCatg.
        this.deleteExtendFieldData(appParam.getParamCode(), appParam.getSceneCatg());

        return true;
    }

    @Override
    public Map<String, List<ApplicationParam>> getExistAppParam(String appCode, String locale) {
        //查询到的参数分组
        Map<String, List<ApplicationParam>> result=new HashMap<>();

        // Only parameters of type fromApi, grouped under BASE and TABLE, each with a localized
        // name and no value list.
        List<ApplicationParam> applicationParams = this.queryParamNameLang(appCode, "BASE", "APPLICATION", "fromApi", locale);
        result.put("BASE",applicationParams);
        List<ApplicationParam> applicationTableParams = this.queryParamNameLang(appCode, "TABLE", "APPLICATION", "fromApi", locale);
        result.put("TABLE",applicationTableParams);
        return result;
    }

    //通过applicationCode获取该应用程序下的机制相关参数，按类别分组
    @Override
    public Map<String, List<ApplicationParam>> getExistMechanismParam(String appCode, String locale) {
        // Groups the application's APPLICATION-scene parameters for mechanism editing, without a
        // type filter. BASE parameters go to MechanismVariable and PERIOD to MonitorRule. LINK
        // parameters are split by their URL into BaseDataEntry and Report. TABLE parameters
        // together with the remaining links form MechanismParam.
        Map<String, List<ApplicationParam>> result=new HashMap<>();

        // An empty type string counts as no type in queryParamNameLang, so all types are returned.
        List<ApplicationParam> applicationParams1 = this.queryParamNameLang(appCode, "BASE", "APPLICATION", "", locale);
        result.put("MechanismVariable",applicationParams1);

        List<ApplicationParam> applicationParams3 = this.queryParamNameLang(appCode, "PERIOD", "APPLICATION", "", locale);
        result.put("MonitorRule",applicationParams3);

        //所有链接，需获取基础资料维护，报表资料维护

        List<ApplicationParam> applicationParams4 = this.queryParamNameLang(appCode, "LINK", "APPLICATION", "", locale);

        // Each split of the links queries the VariableDefinition of every link again, so the LINK
        // list is resolved three times.
        List<ApplicationParam> applicationParams4_1 = this.getSpecifyLinkParam(applicationParams4, "BaseDataEntry", appCode);
        result.put("BaseDataEntry",applicationParams4_1);

        List<ApplicationParam> applicationParams4_2 = this.getSpecifyLinkParam(applicationParams4, "Report", appCode);
        result.put("Report",applicationParams4_2);

        List<ApplicationParam> applicationParams5 = this.queryParamNameLang(appCode, "TABLE", "APPLICATION", "", locale);

        //除去报表与基础资料维护的其他链接
        List<ApplicationParam> applicationParams4_3 = this.getSpecifyLinkParam(applicationParams4, "", appCode);

        // TABLE parameters come first, followed by the links that are neither base-data entries
        // nor reports.
        List<ApplicationParam> applicationParams6 = new ArrayList<>();

        applicationParams6.addAll(applicationParams5);
        applicationParams6.addAll(applicationParams4_3);
        result.put("MechanismParam", applicationParams6);

        return result;
    }

    @Override
    public List<ApplicationParam> getBaseApplicationParams(String appCode,String locale){
        // A null type loads all types; only parameters without a type are kept, matching the
        // "other" group of getAppParamByAppCode.
        List<ApplicationParam> applicationParams = this.queryParamNameLang(appCode, "BASE", "APPLICATION", null, locale);
        return applicationParams.stream().filter(s -> s.getType() == null).collect(Collectors.toList());
    }
    /**
     * 挑选包含 /base-data-entry 或者 /report?code 的link
     *
     * @param appParams
     * @param type
     * @return
     */
    private List<ApplicationParam> getSpecifyLinkParam(List<ApplicationParam> appParams,String type,String appCode){
        // Sorts LINK parameters by the URL in their VariableDefinition, looked up by code and
        // application. "BaseDataEntry" keeps values containing /base-data-entry, "Report" keeps
        // those containing /report?code. Any other type, such as the empty string, keeps links
        // that contain neither.
        List<ApplicationParam> result = new ArrayList<>();

        appParams.forEach(appParam -> {
            Query query = new Query();
            query.addCriteria(Criteria.where("code").is(appParam.getParamCode()).and("application").is(appCode));
            VariableDefinition vd = this.mongoMultiVersionsRepositoryDecorator.findOne(query,VariableDefinition.class);
            // String.valueOf turns a null value into "null", which is non-empty and contains
            // neither marker, so such a link falls only into the default group.
            String value = String.valueOf(vd.getValue());
            switch (type){
                case "BaseDataEntry":
                    if(!StringUtils.isEmpty(value) && value.contains("/base-data-entry")) result.add(appParam);
                    break;
                case "Report":
                    if(!StringUtils.isEmpty(value) && value.contains("/report?code")) result.add(appParam);
                    break;
                default:
                    // In the default group a value containing either marker is skipped by breaking
                    // out of the switch; an empty or unmatched value is added.
                    if(!StringUtils.isEmpty(value) && (value.contains("/base-data-entry") || value.contains("/report?code"))) break;
                    result.add(appParam);
            }
        });

        return result;
    }

    /**
     * 删除参数后，删除自定义扩展字段中相应的字段
     *
     * @param code
     * @param sceneCatg
     */
    private void deleteExtendFieldData(String code,String sceneCatg){
        //自定义扩展字段通过scene区分删除
        switch(sceneCatg){
            // APPLICATION parameters are stored as variable definitions, so their extension fields
            // use that scene code. FROMAPI and APP_LIST use the application scene, and other
            // scenes have nothing to delete. Switching on a null sceneCatg throws
            // NullPointerException.
            case "APPLICATION":
                extendFieldService.deleteExtendFieldByPkAndSc(code, SceneCodeEnum.VARIABLEDEFINITION.getValue());
                break;
            case "FROMAPI":
            case "APP_LIST":
                extendFieldService.deleteExtendFieldByPkAndSc(code, SceneCodeEnum.APPLICATION.getValue());
                break;
            default:
                break;
        }
    }

    /**
     * Returns displayType and options for each stored parameter whose code is in the request.
     * Missing or empty codes, or no matches, give an empty list. Codes found in several documents
     * yield one result per document.
     */
    @Override
    public List<ApplicationParamByCodesDto> getApplicationParamByCodes(GetApplicationParamByCodesDto getApplicationParamByCodesDto) {
        if(CollectionUtils.isEmpty(getApplicationParamByCodesDto.getParamCodes())){
            return Collections.emptyList();
        }
        Query query = new Query();
        query.addCriteria(Criteria.where("paramCode").in(getApplicationParamByCodesDto.getParamCodes()));

        List<ApplicationParam> applicationParams = this.mongoMultiVersionsRepositoryDecorator.find(query,ApplicationParam.class);
        if(CollectionUtils.isEmpty(applicationParams)){
            return Collections.emptyList();
        }
        return applicationParams.stream().map(applicationParam -> {
            ApplicationParamByCodesDto vo = new ApplicationParamByCodesDto();
            vo.setParamCode(applicationParam.getParamCode());
            // Collectors.toMap needs each config code to appear once; entries with a null value
            // are skipped, and a repeated code makes the collector throw.
            Map<String, Object> configMap = applicationParam.getValue().stream().filter(c -> c.getValue() != null).collect(Collectors.toMap(ApplicationParamConfigDto::getCode, ApplicationParamConfigDto::getValue));
            // A parameter without a displayType or options entry, or with a null value for it,
            // gets null here because the map lacks the key.
            vo.setDisplayType(configMap.get("displayType"));
            vo.setOptions(configMap.get("options"));
            return vo;
        }).collect(Collectors.toList());
    }
}
