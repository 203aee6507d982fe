/*
 * Lists, shows, copies, saves and deletes mechanisms held in MongoDB, together with their
 * component structure lists, principles, principle details, capacities, application relations and
 * per-application sort settings. Every read and write goes through
 * mongoMultiVersionsRepositoryDecorator. listMechanisms joins mechanisms to their structures and
 * to paradigms, which come from Paradigm documents or from JSON in extend fields that override
 * them. It groups mechanisms under their paradigm and orders the groups by MechanismSettings, or
 * by create date when the application has no settings. saveMechanism and deleteMechanism keep the
 * MechanismSettings rank maps in step with the data and announce changes through
 * componentPublisher.
 */
package com.drarenor.athena.service.mechanism.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.resource.DWResourceBundleUtils;
import com.drarenor.athena.common.component.ComponentTypeEnum;
import com.drarenor.athena.common.component.bo.ComponentBO;
import com.drarenor.athena.common.component.bo.ComponentStructuredListBO;
import com.drarenor.athena.common.component.bo.ComponentStructuredListType;
import com.drarenor.athena.common.component.bo.StructuredComponentBO;
import com.drarenor.athena.domain.mechanism.VariableApi;
import com.drarenor.athena.dto.mechanism.MechanismDTO;
import com.drarenor.athena.dto.mechanism.MechanismSettingsDto;
import com.drarenor.athena.dto.mechanism.MechanismSortDto;
import com.drarenor.athena.dto.mechanism.ParadigmDetailDto;
import com.drarenor.athena.dto.mechanism.ParadigmDto;
import com.drarenor.athena.dto.mechanism.PrincipleDTO;
import com.drarenor.athena.dto.mechanism.PrincipleDetailDTO;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.listener.paradigmComponent.ComponentPublisher;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.application.VariableDefinition;
import com.drarenor.athena.mongodb.domain.component.ComponentStructuredList;
import com.drarenor.athena.mongodb.domain.component.ComponentStructuredListApp;
import com.drarenor.athena.mongodb.domain.extendField.ExtendConfig;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.mechanism.Mechanism;
import com.drarenor.athena.mongodb.domain.mechanism.MechanismSettings;
import com.drarenor.athena.mongodb.domain.mechanism.Principle;
import com.drarenor.athena.mongodb.domain.mechanism.PrincipleDetail;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.DeployLog;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.MechanismCapacity;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.QueryDeployLogResult;
import com.drarenor.athena.mongodb.domain.paradigm.Paradigm;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.extendField.ExtendFieldService;
import com.drarenor.athena.service.mechanism.MechanismService;
import com.drarenor.athena.service.mechanism.capacity.MechanismCapacityService;
import com.drarenor.athena.utils.LanguageUtil;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MechanismServiceImpl implements MechanismService {

    /**
     * Prepended to a dash-free random UUID to form the new code of each principle that
     * copyMechanism duplicates.
     */
    public static final String UD_THEORY_PREFIX = "ud_p_";

    /**
     * Prepended to a dash-free random UUID to form the new code of each principle detail that
     * copyMechanism duplicates.
     */
    public static final String UD_THEORY_DETAIL_PREFIX = "ud_pd_";

    /**
     * Prepended to a dash-free random UUID to form the new code of each capacity that
     * copyMechanism duplicates.
     */
    public static final String UD_CAPACITY_PREFIX = "ud_c_";

    /**
     * Prepended to a dash-free random UUID when saveMechanism or copyMechanism receives a DTO
     * without a code.
     */
    public static final String UD_MECHANISM_PREFIX = "ud_m_";

    private static final String DB_NAME = "athenadesginer";

    /**
     * Used only by mechanismCapacityStatusProcess, which passes it the caller's token to fetch
     * deploy logs for an application.
     */
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;

    /**
     * Every Mongo query, insert, save, delete and remove in this class goes through this
     * decorator, including those on the named collection "mechanismCapacity".
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Receives create, update and delete events for mechanisms, sent with the component kind
     * "MechanismVariable" and the mechanism's application, code and name.
     */
    @Autowired
    ComponentPublisher componentPublisher;

    /**
     * Converts a stored extend-field value into its typed form before it is parsed as Paradigm
     * JSON.
     */
    @Autowired
    private ExtendFieldService extendFieldService;

    /**
     * Injected through the setter below rather than on the field; getApplicationParams uses it to
     * read variable definitions from extend config.
     */
    private MechanismCapacityService mechanismCapacityService;

    @Autowired
    public void setMechanismCapacityService(MechanismCapacityService mechanismCapacityService) {
        this.mechanismCapacityService = mechanismCapacityService;
    }

    /**
     * Builds a map from paradigm code to Paradigm for the paradigms that the given mechanisms
     * reference. Paradigm documents are loaded first; paradigms parsed from the application's
     * extend fields then replace entries with the same code. For example, mechanisms referencing
     * P1 and P2, a Paradigm document for P1 and extend paradigms P2 and P3 give {P1: stored, P2:
     * extend}. P3 is left out because no mechanism references it.
     */
    private Map<String, Paradigm> getParadigmMap(List<Mechanism> mechanisms, String appCode) {
        if (CollectionUtils.isEmpty(mechanisms)) {
            return Collections.EMPTY_MAP;
        }
        // The set removes duplicate codes, so a paradigm shared by several mechanisms is queried
        // once.
        Set<String> paradigmCodes = mechanisms.stream().map(Mechanism::getParadigm).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(paradigmCodes)) {
            return Collections.EMPTY_MAP;
        }

        // Stored paradigms go in first so that the extend-config pass further down can overwrite
        // them by code.
        List<Paradigm> paradigms = this.mongoMultiVersionsRepositoryDecorator.find(Query.query(Criteria.where("code").in(paradigmCodes)), Paradigm.class);
        Map<String, Paradigm> result = new HashMap<>();
        paradigms.forEach(paradigm -> result.put(paradigm.getCode(), paradigm));
        // 补充扩展配置的范式数据
        Map<String, Paradigm> extendConfigMap = new HashMap<>();
        // 从mongo中获取套件信息
        Query configQuery = new Query();
        // Extend configs are matched by this fixed compiled document path and by the application,
        // so only paradigm configs of this app are read.
        configQuery.addCriteria(Criteria.where("compiledDocmentPath").is("mongo/knowledgegraphSystem/paradigm").and("application").is(appCode));
        List<ExtendConfig> ecList = this.mongoMultiVersionsRepositoryDecorator.find(configQuery, ExtendConfig.class);
        if (CollectionUtil.isNotEmpty(ecList)) {
            ecList.forEach(x -> {
                // The ne(1) filter leaves out fields marked abandoned; with Mongo's $ne it also
                // keeps fields that have no abandon value at all.
                List<ExtendField> efList = this.mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("configCode").is(x.getCode()).and("abandon").ne(1)), ExtendField.class);
                if (CollectionUtil.isNotEmpty(efList)) {
                    //根据扩展字段的json值获取范式信息
                    efList.forEach(v -> {
                        if (Objects.nonNull(v.getValue())) {
                            try {
                                // The typed value is cast to String; a value of another type
                                // throws, and the catch below logs it and skips that field.
                                String value = (String)extendFieldService.getRightTypeValue(v.getValueType(), v.getValue());
                                Paradigm paradigm = JSON.parseObject(value, Paradigm.class);

                                // A paradigm used by more than one base function structure is marked as shared
                                Query queryComponment = new Query();
                                // Counts the BaseFunction structure lists that point at this
                                // paradigm code; two or more rename its application to
                                // "commonParadigm", which listMechanisms turns into paradigmType
                                // "share".
                                queryComponment.addCriteria(Criteria.where("paradigm").is(paradigm.getCode()).and("type").is(ComponentStructuredListType.BaseFunction));
                                List<ComponentStructuredListApp> componentStructuredListApp = this.mongoMultiVersionsRepositoryDecorator.find(queryComponment, ComponentStructuredListApp.class);
                                if( CollectionUtil.isNotEmpty(componentStructuredListApp)) {
                                    if( componentStructuredListApp.size() > 1 ) {
                                        paradigm.setApplication("commonParadigm");
                                    }
                                }

                                // When two extend fields yield the same paradigm code, the later
                                // field overwrites the earlier one in this map.
                                extendConfigMap.put(paradigm.getCode(), paradigm);
                            } catch (Exception e) {
                                // Each field is parsed inside its own try, so one malformed value
                                // is logged and the remaining fields are still read.
                                log.error("Route==>MechanismServiceImpl method=getParadigmMap error:", e);
                            }
                        }
                    });
                }
            });
            // 扩展配置中的范式覆盖数据库中同code的范式
            paradigmCodes.forEach(x -> {
                if (extendConfigMap.containsKey(x)) {
                    result.put(x, extendConfigMap.get(x));
                }
            });
        }
        // When the app has no paradigm extend configs, the result holds only the stored paradigms;
        // a referenced code that matches nothing is simply absent.
        return result;
    }

    /**
     * Maps mechanism code to its structure list. If several structures share a mechanism code,
     * HashMap.put keeps the last one returned.
     */
    private Map<String, ComponentStructuredList> getStructureMap(List<Mechanism> mechanisms) {
        if (CollectionUtils.isEmpty(mechanisms)) {
            return Collections.EMPTY_MAP;
        }
        Set<String> mechanismCodes = mechanisms.stream().map(Mechanism::getCode).collect(Collectors.toSet());
        List<ComponentStructuredList> structures = this.mongoMultiVersionsRepositoryDecorator.find(Query.query(Criteria.where("mechanismCode").in(mechanismCodes)), ComponentStructuredList.class);
        if (CollectionUtils.isEmpty(structures)) {
            return Collections.EMPTY_MAP;
        }
        Map<String, ComponentStructuredList> result = new HashMap<>();
        structures.forEach(structure -> result.put(structure.getMechanismCode(), structure));
        return result;
    }

    /**
     * Builds one MechanismDTO per structure whose mechanism code is also in mechanismMap;
     * structures without a matching mechanism are skipped. The result is empty when either map is
     * empty.
     */
    private List<MechanismDTO> assembleMechanismDTOs(Map<String, ComponentStructuredList> structureMap, Map<String, Mechanism> mechanismMap) {
        if (MapUtils.isEmpty(structureMap) || MapUtils.isEmpty(mechanismMap)) {
            return Collections.EMPTY_LIST;
        }

        List<MechanismDTO> mechanismInfos = new ArrayList<>();
        String locale = DWResourceBundleUtils.getCurrentLocale().toString();
        // The result order follows HashMap iteration and is not meaningful; the ordering step in
        // listMechanisms decides the final order.
        for (Map.Entry<String, ComponentStructuredList> entry: structureMap.entrySet()) {
            if (!mechanismMap.containsKey(entry.getKey())) {
                continue;
            }
            MechanismDTO mechanismInfo = new MechanismDTO();
            // The paradigm is taken from the structure list, not from the Mechanism, so grouping
            // in paradigmMechanismMap follows the structure's paradigm.
            mechanismInfo.setParadigm(entry.getValue().getParadigm());
            mechanismInfo.setCode(entry.getKey());
            mechanismInfo.setName(mechanismMap.get(entry.getKey()).getName());
            mechanismInfo.setLang(mechanismMap.get(entry.getKey()).getLang());
            // Must run after setLang above, because the localized name is chosen from the lang map
            // using the current locale, with the plain name passed in as well.
            mechanismInfo.setName(LanguageUtil.processLocaleLanguage(mechanismInfo.getLang(), locale, "name", mechanismInfo.getName()));
            mechanismInfo.setCreateBy(mechanismMap.get(entry.getKey()).getCreateBy());
            mechanismInfo.setCreateDate(mechanismMap.get(entry.getKey()).getCreateDate());
            mechanismInfo.setEditBy(mechanismMap.get(entry.getKey()).getEditBy());
            mechanismInfo.setEditDate(mechanismMap.get(entry.getKey()).getEditDate());
            mechanismInfos.add(mechanismInfo);
        }
        return mechanismInfos;
    }

    /**
     * Groups DTOs by paradigm code, keeping list order within each group. DTOs with an empty
     * paradigm, or a paradigm missing from paradigmMap, are dropped; for example a DTO whose
     * structure names P9 while no Paradigm P9 was resolved never appears in the listing.
     */
    private Map<String, List<MechanismDTO>> paradigmMechanismMap(List<MechanismDTO> mechanismInfos, Map<String, Paradigm> paradigmMap) {
        if (CollectionUtils.isEmpty(mechanismInfos) || MapUtils.isEmpty(paradigmMap)) {
            return Collections.EMPTY_MAP;
        }
        Map<String, List<MechanismDTO>> result = new HashMap<>();
        mechanismInfos.forEach(mechanism -> {
            // Returning from the lambda skips only this DTO, like continue in a loop.
            if (StringUtils.isEmpty(mechanism.getParadigm()) || !paradigmMap.containsKey(mechanism.getParadigm())) {
                return;
            }
            if (!result.containsKey(mechanism.getParadigm())) {
                result.put(mechanism.getParadigm(), new ArrayList<>());
            }
            result.get(mechanism.getParadigm()).add(mechanism);
        });
        return result;
    }

    /**
     * Runs the listing pipeline for one application: mechanisms, then structures, then DTOs, then
     * paradigms, then grouping, then ordering. Any empty stage returns an empty list. A mechanism
     * appears only if it has a structure list and its structure's paradigm resolves to a Paradigm.
     */
    @Override
    public List<ParadigmDto> listMechanisms(String appCode) {
        // query the mechanisms of the application
        List<Mechanism> mechanisms = this.mongoMultiVersionsRepositoryDecorator.find(Query.query(Criteria.where("application").is(appCode)), Mechanism.class);
        if (CollectionUtils.isEmpty(mechanisms)) {
            return Collections.EMPTY_LIST;
        }

        // Keyed by code, so a later mechanism with a duplicate code replaces the earlier one.
        Map<String, Mechanism> mechanismMap = new HashMap<>();
        mechanisms.forEach(mechanism -> mechanismMap.put(mechanism.getCode(), mechanism));

        Map<String, ComponentStructuredList> structureMap = getStructureMap(mechanisms);
        if (MapUtils.isEmpty(structureMap)) {
            return Collections.EMPTY_LIST;
        }
        List<MechanismDTO> mechanismInfos = assembleMechanismDTOs(structureMap, mechanismMap);
        if (CollectionUtils.isEmpty(mechanismInfos)) {
            return Collections.EMPTY_LIST;
        }
        // Resolved from the mechanisms' own paradigm codes, while grouping uses the structure's
        // paradigm; the two must agree for a mechanism to be listed.
        Map<String, Paradigm> paradigmMap = getParadigmMap(mechanisms, appCode);
        // one paradigm corresponding to multi mechanisms
        Map<String, List<MechanismDTO>> paradigmMechanismMap = paradigmMechanismMap(mechanismInfos, paradigmMap);
        List<ParadigmDto> result = new ArrayList<>();
        String locale = DWResourceBundleUtils.getCurrentLocale().toString();
        for (Map.Entry<String, List<MechanismDTO>> entry: paradigmMechanismMap.entrySet()) {
            ParadigmDto info = new ParadigmDto();
            // Spring copies the Paradigm properties whose names match ParadigmDto's, including
            // lang and application, which the next lines read.
            BeanUtils.copyProperties(paradigmMap.get(entry.getKey()), info);
            info.setName(LanguageUtil.processLocaleLanguage(info.getLang(), locale, "name", info.getName()));
            info.setMechanisms(entry.getValue());
            // Paradigms marked "commonParadigm" by getParadigmMap become "share"; all others stay
            // "independence".
            info.setParadigmType("independence");
            if ("commonParadigm".equals(info.getApplication())) {
                info.setParadigmType("share");
            }
            result.add(info);
        }
        if (CollectionUtils.isEmpty(result)) {
            return Collections.EMPTY_LIST;
        }
        // Ordering uses the application's MechanismSettings when present, or falls back to
        // creation dates.
        return orderBySettings(appCode, result);
    }


    /**
     * Fallback ordering when an application has no MechanismSettings. Paradigms with a create date
     * come first, newest first, followed by those without one in their incoming order. The
     * mechanisms inside each paradigm are then ordered the same way. For example, create times 10,
     * 20 and none give the order 20, 10, none.
     */
    private List<ParadigmDto> orderByCreateDate(List<ParadigmDto> paradigms) {
        if(CollectionUtils.isEmpty(paradigms)) {
            return Collections.EMPTY_LIST;
        }
        // mechanisms 范式排序
        List<ParadigmDto> result = new ArrayList<>();
        List<ParadigmDto> hasCreateTime  = new ArrayList<>();
        List<ParadigmDto> noCreateTime   = new ArrayList<>();
        paradigms.forEach(paradigm -> {
            if( Objects.isNull(paradigm.getCreateDate())) {
                noCreateTime.add(paradigm);
            }else {
                hasCreateTime.add(paradigm);
            }
        });

        //逆序排序
        if(CollectionUtils.isNotEmpty(hasCreateTime)) {

            // Comparing p2 to p1 gives descending order; Collections.sort is stable, so equal
            // dates keep their incoming order.
            Collections.sort(hasCreateTime, new Comparator<ParadigmDto>() {
                @Override
                public int compare(ParadigmDto p1, ParadigmDto p2) {
                    //按照创建时间，降序
                    return p2.getCreateDate().compareTo(p1.getCreateDate());
                }
            });
            result.addAll(hasCreateTime);
        }
        // Undated entries are appended after all dated ones, which avoids calling compareTo on a
        // null date.
        if(CollectionUtils.isNotEmpty(noCreateTime)) {
            result.addAll(noCreateTime);
        }

        // 机制排序
        for(ParadigmDto paradigm : result) {
            if(CollectionUtils.isEmpty(paradigm.getMechanisms())) {
                continue;
            }
            List<MechanismDTO> mechanismSet = new ArrayList<>();
            List<MechanismDTO> hasCreateDate = new ArrayList<>();
            List<MechanismDTO> noCreateDate   = new ArrayList<>();
            paradigm.getMechanisms().forEach( mechanism -> {
                if (Objects.isNull(mechanism.getCreateDate())) {
                    noCreateDate.add(mechanism);
                }else {
                    hasCreateDate.add(mechanism);
                }
            });

            if(CollectionUtils.isNotEmpty(hasCreateDate)) {
                Collections.sort(hasCreateDate, new Comparator<MechanismDTO>() {
                    @Override
                    public int compare(MechanismDTO p1, MechanismDTO p2) {
                        //按照创建时间，降序
                        return p2.getCreateDate().compareTo(p1.getCreateDate());
                    }
                });
                mechanismSet.addAll(hasCreateDate);
            }

            if(CollectionUtils.isNotEmpty(noCreateDate) ) {
                mechanismSet.addAll(noCreateDate);
            }
            // Each paradigm gets a fresh ArrayList holding the reordered mechanisms.
            paradigm.setMechanisms(new ArrayList<>(mechanismSet));
        }

        return result;
    }

    /**
     * Sorts paradigms by their rank in paradigmSort and, inside each paradigm, mechanisms by their
     * rank in sort. Codes without a rank get Integer.MAX_VALUE and go last, keeping their relative
     * order because List.sort is stable. For example, paradigmSort {B: 0, A: 1} turns [A, C, B]
     * into [B, A, C]. The list passed in is sorted in place and returned.
     */
    private List<ParadigmDto> orderBySettings(String appCode, List<ParadigmDto> paradigms) {
        if(CollectionUtils.isEmpty(paradigms)) {
            return paradigms;
        }
        MechanismSettings mechanismSettings = this.mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByApplication(appCode), MechanismSettings.class);
        if (Objects.isNull(mechanismSettings)) {
            // Create-date ordering applies only when no settings document exists; existing
            // settings with empty maps leave the grouping order unchanged.
            return orderByCreateDate(paradigms);
        }
        Map<String, Integer> paradigmSort = mechanismSettings.getParadigmSort();

        // 范式排序
        if (MapUtils.isNotEmpty(paradigmSort)) {
            // Ranks come from processMechanismSort or updateMechanismSort, where a lower number
            // means earlier.
            paradigms.sort(Comparator.comparingInt(paradigm -> paradigmSort.getOrDefault(paradigm.getCode(), Integer.MAX_VALUE)));
        }

        // 机制排序
        Map<String, Integer> sort = mechanismSettings.getSort();
        if (MapUtils.isNotEmpty(sort)) {
            paradigms.forEach(paradigm -> {
                if (CollectionUtils.isNotEmpty(paradigm.getMechanisms())) {
                    // The mechanism ranks form one map for the whole application, but they are
                    // compared only among mechanisms of the same paradigm, so ranks restarting at
                    // 0 for each paradigm do not clash.
                    paradigm.getMechanisms().sort(Comparator.comparingInt(mechanism -> sort.getOrDefault(mechanism.getCode(), Integer.MAX_VALUE)));
                }
            });
        }
        return paradigms;
    }

    /**
     * Builds the detail view for one mechanism: paradigm fields plus the mechanism with its
     * principles, details, params, variable APIs and capacities. Returns null when the mechanism
     * or its structure list is missing, or when its paradigm is found neither in Paradigm
     * documents nor in the application's extend config.
     */
    @Override
    public ParadigmDetailDto mechanismDetail(String mechanismCode, String token, String locale) {
        Mechanism mechanism = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(mechanismCode)), Mechanism.class);
        ComponentStructuredList structure = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("mechanismCode").is(mechanismCode)), ComponentStructuredList.class);
        // Both documents are needed: the mechanism supplies the base fields and the structure
        // supplies the principle tree.
        if (Objects.isNull(mechanism) || Objects.isNull(structure)) {
            return null;
        }
        //从mongo中获取范式信息
        Paradigm paradigm = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").in(mechanism.getParadigm())), Paradigm.class);
        // Unlike getParadigmMap, a stored Paradigm here is not overridden by extend config; extend
        // config is consulted only when no stored paradigm matches.
        if( Objects.isNull(paradigm)) {
            //从扩展配置里面收集
            Map<String, Paradigm> extendConfigParadigm = getExtendConfigParadigm(mechanism.getApplication());
            //如果范式信息不存在,就返回null
            if (Objects.isNull(extendConfigParadigm.get(mechanism.getParadigm()))){
                // A missing paradigm yields null for the whole detail rather than a partial
                // result.
                return null;
            }
            paradigm = extendConfigParadigm.get(mechanism.getParadigm());
        }
        ParadigmDetailDto result = new ParadigmDetailDto();
        // Spring copies the paradigm's matching properties into the result; the mechanism is
        // attached separately below.
        BeanUtils.copyProperties(paradigm, result);
        result.setMechanism(assembleMechanismDTO(mechanism, structure, token, locale));
        return result;
    }

    /**
     * Replaces the application's paradigm and mechanism rank maps with the order given in the DTO,
     * creating the settings document when the application has none. A null DTO returns null
     * without touching storage. The DTO itself is returned, not the saved document.
     */
    @Override
    public MechanismSettingsDto updateMechanismSettings(MechanismSettingsDto mechanismSettingsDto) {
        if (mechanismSettingsDto == null) {
            return null;
        }
        MechanismSettings mechanismSettings = this.mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByApplication(mechanismSettingsDto.getAppCode()), MechanismSettings.class);
        if (mechanismSettings == null) {
            // A new settings document carries the app code in both appCode and application,
            // matching the QueryUtils.findByApplication lookup used throughout this class.
            mechanismSettings = new MechanismSettings();
            mechanismSettings.setAppCode(mechanismSettingsDto.getAppCode());
            mechanismSettings.setApplication(mechanismSettingsDto.getAppCode());
            //将参数中的数组，转换为sort中的Map
            processMechanismSort(mechanismSettings, mechanismSettingsDto);
            // The saved instance is what gets recorded below, so the commit and operation records
            // reflect what was stored.
            MechanismSettings save = this.mongoMultiVersionsRepositoryDecorator.save(mechanismSettings);
            // Registers the saved document with CommitLocal as a Mongo CREATE under the
            // "mechanismSettings" kind; the update branch below registers an UPDATE instead.
            CommitLocal.add(new CommitWrapper(save, save.getApplication(), "mechanismSettings", DBType.MONGO, ActionType.CREATE));

            // The operation record gets a JSONObject produced by serializing and reparsing the
            // saved settings with fastjson, tagged "create".
            RecordCommitLocal.add(new OperationRecordWrapper(save.getApplication(), "mechanismSettings", JSON.parseObject(JSON.toJSONString(save)), "create"));
        } else {
            processMechanismSort(mechanismSettings, mechanismSettingsDto);
            MechanismSettings save = this.mongoMultiVersionsRepositoryDecorator.save(mechanismSettings);
            CommitLocal.add(new CommitWrapper(save, mechanismSettingsDto.getAppCode(), "mechanismSettings", DBType.MONGO, ActionType.UPDATE));
            RecordCommitLocal.add(new OperationRecordWrapper(save.getApplication(), "mechanismSettings", JSON.parseObject(JSON.toJSONString(save)), "update"));
        }
        // A null appCode in the DTO is not rejected; it is passed straight into the lookup and the
        // new document.
        return mechanismSettingsDto;
    }

    /**
     * Turns the ordered list in the DTO into rank maps based on list position. Paradigm rank is
     * the item's index, and mechanism rank is the index within that item's code list. For example,
     * [{A, [m1, m2]}, {B, [m3]}] gives paradigmSort {A: 0, B: 1} and sort {m1: 0, m2: 1, m3: 0}. A
     * code repeated later in the list overwrites its earlier rank.
     */
    private void processMechanismSort(MechanismSettings mechanismSettings, MechanismSettingsDto dto) {

        // An empty or null list clears both maps, so listMechanisms keeps the grouping order and
        // no longer falls back to create dates.
        if (CollectionUtils.isEmpty(dto.getMechanismSort())) {
            mechanismSettings.setSort(Collections.emptyMap());
            mechanismSettings.setParadigmSort(Collections.emptyMap());
            return;
        }

        Map<String, Integer> paradigmSort = new HashMap<>(); // 范式排序Map
        Map<String, Integer> sort = new HashMap<>();        // 机制排序Map

        // Indexes are used instead of a foreach because the index itself becomes the stored rank.
        IntStream.range(0, dto.getMechanismSort().size()).forEach(i -> {
            MechanismSortDto item = dto.getMechanismSort().get(i);

            // 构建范式排序Map
            paradigmSort.put(item.getParadigmCode(), i);

            // 构建机制排序Map,处理空列表情况
            Optional.ofNullable(item.getMechanismCodes()).ifPresent(codes ->
                    IntStream.range(0, codes.size()).forEach(j ->
                            sort.put(codes.get(j), j)
                    )
            );
        });

        // Both maps are replaced outright, so any code left out of the DTO loses its rank and
        // sorts last.
        mechanismSettings.setSort(sort);
        mechanismSettings.setParadigmSort(paradigmSort);
    }

    /**
     * 获取扩展配置中的范式信息
     *
     * @param appCode 应用code
     * @return 范式信息map
     */
    private Map<String, Paradigm> getExtendConfigParadigm(String appCode) {
        // Collects every paradigm parsed from the application's paradigm extend fields, keyed by
        // code; later fields overwrite earlier ones with the same code. It follows the same steps
        // as the extend pass in getParadigmMap but does not mark shared paradigms. Returns an
        // empty map, never null, when nothing is configured.
        Map<String, Paradigm> extendConfigMap = new HashMap<>();
        // 从mongo中获取套件信息
        Query configQuery = new Query();
        configQuery.addCriteria(Criteria.where("compiledDocmentPath").is("mongo/knowledgegraphSystem/paradigm").and("application").is(appCode));
        List<ExtendConfig> ecList = this.mongoMultiVersionsRepositoryDecorator.find(configQuery, ExtendConfig.class);
        if (CollectionUtil.isNotEmpty(ecList)) {
            ecList.forEach(x -> {
                List<ExtendField> efList = this.mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("configCode").is(x.getCode()).and("abandon").ne(1)), ExtendField.class);
                if (CollectionUtil.isNotEmpty(efList)) {
                    //根据扩展字段的json值获取范式信息
                    efList.forEach(v -> {
                        if (Objects.nonNull(v.getValue())) {
                            try {
                                // A value that is not a String, or not valid Paradigm JSON, throws
                                // and is logged below, and that field is skipped.
                                String value = (String)extendFieldService.getRightTypeValue(v.getValueType(), v.getValue());
                                Paradigm paradigmValue = JSON.parseObject(value, Paradigm.class);
                                extendConfigMap.put(paradigmValue.getCode(), paradigmValue);
                            } catch (Exception e) {
                                log.error("Route==>MechanismServiceImpl method=getExtendConfigParadigm error:", e);
                            }
                        }
                    });
                }
            });
        }
        return extendConfigMap;
    }

    /**
     * Copies the Mechanism's matching properties and attaches principles built from the
     * structure's top-level components; a structure without components yields an empty, mutable
     * principle list.
     */
    private MechanismDTO assembleMechanismDTO(Mechanism mechanism, ComponentStructuredList structure, String token, String locale) {
        MechanismDTO mechanismInfo = new MechanismDTO();
        BeanUtils.copyProperties(mechanism, mechanismInfo);
        mechanismInfo.setPrinciples(CollectionUtils.isEmpty(structure.getComponents()) ? new ArrayList<>() : assemblePrinciples(structure.getComponents(), mechanism.getApplication(),
                locale));
        return mechanismInfo;
    }

    /**
     * Marks an application's capacities as deployed by comparing them with the deploy log. Only
     * capacities with status 0 and a create date earlier than the deploy date are changed, each
     * first removed by code and application and then saved again with status 1. It does nothing
     * when the mechanism has no application, the log is empty, or the app has no capacities.
     */
    private void mechanismCapacityStatusProcess(Mechanism mechanism, String token) {
        if (Objects.isNull(mechanism) || StringUtils.isEmpty(mechanism.getApplication())) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        // Requests the first page of ten deploy-log entries for the application.
        jsonObject.put("pageNum", 1);
        jsonObject.put("pageSize", 10);
        jsonObject.put("application", mechanism.getApplication());
        String retJson = this.deployServiceApiHelper.queryDeployLog(jsonObject, token);
        QueryDeployLogResult result = JSONObject.parseObject(retJson, QueryDeployLogResult.class);
        if (Objects.isNull(result) || CollectionUtils.isEmpty(result.getDeployLogList())) {
            return;
        }
        // The date of the first entry in the returned list is taken as the deploy date that
        // capacities are compared against.
        DeployLog deployLog = result.getDeployLogList().get(0);
        Date deployDate = deployLog.getDate();
        List<MechanismCapacity> capacityList = this.mongoMultiVersionsRepositoryDecorator.find("mechanismCapacity", Query.query(Criteria.where("application").is(mechanism.getApplication())), MechanismCapacity.class);
        if (CollectionUtils.isEmpty(capacityList)) {
            return;
        }
        for (MechanismCapacity capacity: capacityList) {
            // Capacities that are null, have a status other than 0, or have no create date are
            // skipped.
            if (Objects.isNull(capacity) || !Integer.valueOf(0).equals(capacity.getStatus()) || Objects.isNull(capacity.getCreateDate())) {
                continue;
            }
            if (deployDate.after(capacity.getCreateDate())) {
                Query query = Query.query(Criteria.where("code").is(capacity.getCode()).and("application").is(capacity.getApplication()));
                // The matching document is removed before the modified object is saved.
                this.mongoMultiVersionsRepositoryDecorator.remove(query, MechanismCapacity.class);
                capacity.setStatus(1);
                this.mongoMultiVersionsRepositoryDecorator.save(capacity);
            }
        }
    }


    /**
     * Turns the MechanismPrinciple components of a structure into PrincipleDTOs. For each one it
     * loads the Principle, localizes its title and capacity names, and walks its
     * MechanismPrincipleDetail children to gather details, application params and variable APIs.
     * Components of other types, principles without children, or principles with no stored
     * document are skipped.
     */
    private List<PrincipleDTO> assemblePrinciples(List<StructuredComponentBO> principleComponents, String appCode, String locale) {
        if (CollectionUtils.isEmpty(principleComponents)) {
            return Collections.EMPTY_LIST;
        }
        List<PrincipleDTO> principles = new ArrayList<>();
        principleComponents.forEach(component -> {
            // A principle component with no sub-components is skipped even if a Principle document
            // exists for its code.
            if (!ComponentTypeEnum.MechanismPrinciple.equals(component.getType()) || CollectionUtils.isEmpty(component.getSubComponents())) {
                return;
            }
            Principle principle = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(component.getCode())), Principle.class);
            if (Objects.isNull(principle)) {
                return;
            }
            PrincipleDTO principleDTO = new PrincipleDTO();
            BeanUtils.copyProperties(principle, principleDTO);
            //多语问题，处理
            principleDTO.setTitle(LanguageUtil.processLocaleLanguage(principleDTO.getLang(), locale, "title", principleDTO.getTitle()));
            // The capacities come from the "mechanismCapacity" collection, matched by this
            // principle code and sorted by ascending createDate.
            List<MechanismCapacity> principleCapacity = getPrincipleCapacity(component.getCode());
            //处理多语问题
            if(CollectionUtil.isNotEmpty(principleCapacity)) {
                // Names are localized in place on the loaded capacity objects before they are
                // attached to the DTO.
                principleCapacity.forEach( x -> {
                    x.setName(LanguageUtil.processLocaleLanguage(x.getLang(), locale, "name", x.getName()));
                });
            }
            principleDTO.setCapacityList(principleCapacity);
            List<ApplicationParam> params = new ArrayList<>();
            List<VariableApi> variableApis = new ArrayList<>();
            List<PrincipleDetailDTO> principleDetails = new ArrayList<>();
            // Params and APIs from every detail child are merged into one flat list per principle,
            // so a variable used by two details is listed twice.
            component.getSubComponents().forEach(subComponent -> {
                if (!ComponentTypeEnum.MechanismPrincipleDetail.equals(subComponent.getType())) {
                    return;
                }
                // Params and APIs are collected before the PrincipleDetail lookup, so they are
                // kept even when that detail's document is missing and the detail itself is
                // dropped.
                if (CollectionUtils.isNotEmpty(subComponent.getSubComponents())) {
                    params.addAll(getApplicationParams(subComponent.getSubComponents(), appCode, locale));
                    variableApis.addAll(getApis(subComponent.getSubComponents()));
                }
                // Each detail is loaded from Mongo by its component code, one query per detail.
                PrincipleDetail principleDetail = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(subComponent.getCode())), PrincipleDetail.class);
                if (Objects.isNull(principleDetail)) {
                    return;
                }
                PrincipleDetailDTO principleDetailDTO = new PrincipleDetailDTO();
                BeanUtils.copyProperties(principleDetail, principleDetailDTO);
                if (CollectionUtils.isNotEmpty(subComponent.getSubComponents())) {
                    // The raw List cast lets the StructuredComponentBO children be stored as the
                    // List<ComponentBO> that relatedParamKeys expects; the children include every
                    // type, not only variables.
                    List<ComponentBO> relatedParamKeys = (List) new ArrayList<>(subComponent.getSubComponents());
                    principleDetailDTO.setRelatedParamKeys(relatedParamKeys);
                }
                principleDetails.add(principleDetailDTO);
            });
            principleDTO.setDetails(principleDetails);
            principleDTO.setParams(params);
            principleDTO.setVariableApis(variableApis);
            principles.add(principleDTO);
        });
        return principles;
    }

    /**
     * Maps each MechanismVariableApi child to a VariableApi holding just its code and name, in
     * input order; children of other types are ignored.
     */
    private Collection<VariableApi> getApis(List<StructuredComponentBO> subComponents) {
        if (CollectionUtils.isEmpty(subComponents)) {
            return Collections.emptyList();
        }
        List<VariableApi> result = new ArrayList<>();
        subComponents.forEach(subComponent -> {
            if (ComponentTypeEnum.MechanismVariableApi.equals(subComponent.getType())) {
                VariableApi variableApi = new VariableApi();
                variableApi.setCode(subComponent.getCode());
                variableApi.setName(subComponent.getName());
                result.add(variableApi);
            }
        });
        return result;
    }

    /**
     * Resolves MechanismVariable child codes to ApplicationParams. Stored params are used first,
     * and codes with no stored param are filled from the extend-config variable definitions as
     * params holding only code and name. For example, codes {v1, v2, v3} with only v1 stored and
     * only v2 defined in extend config yield [v1's stored param, a v2 stub]; v3 is dropped.
     */
    private List<ApplicationParam> getApplicationParams(List<StructuredComponentBO> variableComponents, String appCode, String locale) {
        if (CollectionUtils.isEmpty(variableComponents)) {
            return Collections.EMPTY_LIST;
        }
        Set<String> variableCodes = new HashSet<>();
        // Using a set means a variable repeated among the children is looked up once.
        variableComponents.forEach(variableComponent -> {
            if (ComponentTypeEnum.MechanismVariable.equals(variableComponent.getType())) {
                variableCodes.add(variableComponent.getCode());
            }
        });
        if (CollectionUtils.isEmpty(variableCodes)) {
            return Collections.EMPTY_LIST;
        }
        //动态查询变量数据
        List<ApplicationParam> applicationParams = this.mongoMultiVersionsRepositoryDecorator.find(Query.query(Criteria.where("paramCode").in(variableCodes)), ApplicationParam.class);
        // The result is a copy so that extend-config stubs can be appended without changing the
        // list the query returned.
        List<ApplicationParam> result = new LinkedList<>(applicationParams);
        // After this, variableCodes holds only the codes that have no stored ApplicationParam.
        variableCodes.removeAll(applicationParams.stream().map(ApplicationParam::getParamCode).collect(Collectors.toSet()));
        if (!variableCodes.isEmpty()) {
            //从扩展配置中获取数据
            List<VariableDefinition> variableDefinitions = this.mechanismCapacityService.getMechanismVariableFromExtendConfig(appCode,locale);
            // The extend-config definitions are read only when at least one code is still
            // unresolved.
            variableDefinitions.stream()
                    .filter(variableDefinition -> variableCodes.contains(variableDefinition.getCode()))
                    .forEach(variableDefinition ->{
                        // Stubs carry only paramCode and paramName; every other param field stays
                        // unset.
                        ApplicationParam applicationParam = new ApplicationParam();
                        applicationParam.setParamCode(variableDefinition.getCode());
                        applicationParam.setParamName(variableDefinition.getName());
                        result.add(applicationParam);
                    });
        }
        return result;
    }


    /**
     * Returns the capacities linked to a principle through mechanismTheoryCode, oldest createDate
     * first; an empty code returns an immutable empty list without querying.
     */
    private List<MechanismCapacity> getPrincipleCapacity(String theoryCode) {
        if (StringUtils.isEmpty(theoryCode)) {
            return Collections.EMPTY_LIST;
        }
        return this.mongoMultiVersionsRepositoryDecorator.find("mechanismCapacity", Query.query(Criteria.where("mechanismTheoryCode").is(theoryCode)).with(Sort.by(Sort.Direction.ASC, "createDate")), MechanismCapacity.class);
    }


    /**
     * Duplicates a mechanism. The DTO's mechanismCode names the source and its code names the new
     * copy, generated when empty. The copy gets the DTO's name, paradigm and, if given, lang, plus
     * copies of its structure, principles, principle details and capacities under new codes. It
     * throws when the target code is already taken or when the source mechanism or its structure
     * is missing.
     */
    @Override
    public void copyMechanism(MechanismDTO mechanismDTO) throws DWBusinessException {
        // Without a source code there is nothing to copy, so this returns silently instead of
        // throwing.
        if (Objects.isNull(mechanismDTO) || StringUtils.isEmpty(mechanismDTO.getMechanismCode())) {
            return;
        }

        if (StringUtils.isEmpty(mechanismDTO.getCode())) {
            // A generated code is written back into the DTO, so later steps and the caller see the
            // new code.
            mechanismDTO.setCode(UD_MECHANISM_PREFIX + UUID.randomUUID().toString().replace("-", ""));
        }
        // The copy must not overwrite an existing mechanism, so a taken code throws before
        // anything is written.
        Mechanism exist = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(mechanismDTO.getCode())), Mechanism.class);
        if (Objects.nonNull(exist)) {
            throw new DWBusinessException("copy mechanism code already exist!");
        }
        // The loaded source objects are changed in place below and inserted as the copy; the
        // source documents themselves are not saved.
        Mechanism mechanism = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(mechanismDTO.getMechanismCode())), Mechanism.class);
        ComponentStructuredList structure = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("mechanismCode").is(mechanismDTO.getMechanismCode())), ComponentStructuredList.class);
        if (Objects.isNull(mechanism) || Objects.isNull(structure)) {
            throw new DWBusinessException("mechanism,structure invalid.");
        }

        // Name and paradigm are always replaced, even with null values from the DTO.
        mechanism.setName(mechanismDTO.getName());
        mechanism.setCode(mechanismDTO.getCode());
        mechanism.setParadigm(mechanismDTO.getParadigm());
        if(MapUtils.isNotEmpty(mechanismDTO.getLang())) {
            mechanism.setLang(mechanismDTO.getLang());
        }
        // Clearing objectId makes the insert store a new document rather than reuse the source
        // document's id.
        mechanism.setObjectId(null);
        this.mongoMultiVersionsRepositoryDecorator.insert(mechanism);
        //发布组件
        componentPublisher.componentPublish(mechanism.getApplication(), mechanism.getCode(), mechanism.getName(), "MechanismVariable", "create");
        // When the source structure has no components, a fresh copy of it is stored and the method
        // returns, so no principles or capacities are copied in this case.
        if (CollectionUtils.isEmpty(structure.getComponents())) {
            //copy base info
            ComponentStructuredList structureCopy = new ComponentStructuredList();
            // objectId, createBy and createDate are left out of the copy so that the new structure
            // does not inherit the source's identity or creation audit.
            BeanUtils.copyProperties(structure, structureCopy, new String[]{"objectId", "createBy", "createDate"});
            structureCopy.setMechanismCode(mechanismDTO.getCode());
            structureCopy.setParadigm(mechanismDTO.getParadigm());
            this.mongoMultiVersionsRepositoryDecorator.insert(structureCopy);
            return;
        }
        Map<String, String> principleCodeMap = new HashMap<>();
        Map<String, String> principleDetailCodeMap = new HashMap<>();
        // First pass: gives every principle that has children, and each of its detail children, a
        // new code, and rewrites the codes inside the structure tree so the copied structure
        // points at the copies.
        for (StructuredComponentBO principleComponent: structure.getComponents()) {
            if (!ComponentTypeEnum.MechanismPrinciple.equals(principleComponent.getType()) || CollectionUtils.isEmpty(principleComponent.getSubComponents())) {
                continue;
            }
            // A principle component without children is skipped, so it keeps its old code in the
            // copied structure and its document is not duplicated.
            String principleCode = UD_THEORY_PREFIX + UUID.randomUUID().toString().replace("-", "");
            principleCodeMap.put(principleComponent.getCode(), principleCode);
            principleComponent.setCode(principleCode);
            // Only MechanismPrincipleDetail children get new codes; other child types, such as
            // variables, keep their codes and stay shared with the source.
            for (StructuredComponentBO detailComponent: principleComponent.getSubComponents()) {
                if (!ComponentTypeEnum.MechanismPrincipleDetail.equals(detailComponent.getType())) {
                    continue;
                }
                String principleDetailCode = UD_THEORY_DETAIL_PREFIX + UUID.randomUUID().toString().replace("-", "");
                principleDetailCodeMap.put(detailComponent.getCode(), principleDetailCode);
                detailComponent.setCode(principleDetailCode);
            }
        }
        // The rewritten source structure is inserted as a new document under the target mechanism
        // code.
        structure.setMechanismCode(mechanismDTO.getCode());
        structure.setObjectId(null);
        structure.setParadigm(mechanismDTO.getParadigm());
        this.mongoMultiVersionsRepositoryDecorator.insert(structure);
        // Each old code is loaded and inserted again under its mapped new code; codes whose
        // document is missing are skipped without error.
        for (String code: principleCodeMap.keySet()) {
            Principle principle = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(code)), Principle.class);
            if (Objects.isNull(principle)) {
                continue;
            }
            principle.setCode(principleCodeMap.get(code));
            // Copied principles are reset to status 0 whatever the source status was.
            principle.setStatus(0);
            principle.setObjectId(null);
            this.mongoMultiVersionsRepositoryDecorator.insert(principle);
        }
        for (String code: principleDetailCodeMap.keySet()) {
            PrincipleDetail principleDetail = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(code)), PrincipleDetail.class);
            if (Objects.isNull(principleDetail)) {
                continue;
            }
            principleDetail.setCode(principleDetailCodeMap.get(code));
            principleDetail.setObjectId(null);
            this.mongoMultiVersionsRepositoryDecorator.insert(principleDetail);
        }
        // Capacities are found by the source mechanism code in the "mechanismCapacity" collection
        // and copied one by one as new documents.
        List<MechanismCapacity> capacityList = this.mongoMultiVersionsRepositoryDecorator.find("mechanismCapacity", Query.query(Criteria.where("mechanismCode").is(mechanismDTO.getMechanismCode())), MechanismCapacity.class);
        if (CollectionUtils.isNotEmpty(capacityList)) {
            for (MechanismCapacity capacityDb: capacityList) {
                MechanismCapacity capacity = new MechanismCapacity();
                BeanUtils.copyProperties(capacityDb, capacity);
                // Every copied capacity gets a fresh code, so the copies never collide with the
                // source's capacity codes.
                capacity.setCode(UD_CAPACITY_PREFIX + UUID.randomUUID().toString().replace("-", ""));
                capacity.setMechanismCode(mechanismDTO.getCode());
                // A copied capacity follows its copied principle: the source theory code is mapped
                // to the new principle code through principleCodeMap, and a principle without
                // details keeps its code.
                capacity.setMechanismTheoryCode(principleCodeMap.getOrDefault(capacityDb.getMechanismTheoryCode(), capacityDb.getMechanismTheoryCode()));
                // Sets createTime to now and clears the edit audit fields, so the copy appears
                // freshly created.
                capacity.setCreateTime(new Date());
                capacity.setApplication(mechanism.getApplication());
                capacity.setObjectId(null);
                capacity.setEditDate(null);
                capacity.setEditBy(null);

                this.mongoMultiVersionsRepositoryDecorator.insert(capacity);
            }
        }
    }


    /**
     * Creates or updates a mechanism from the DTO. It then moves the mechanism to the front of its
     * paradigm's rank, makes sure a structure list exists with the current paradigm, and upserts
     * the application relation. The DTO's operateType 0 means create-only; any other value inserts
     * when the code is new and updates when it exists.
     */
    @Override
    public void saveMechanism(MechanismDTO mechanismDTO) throws DWBusinessException {
        // Requests without an operateType, name or paradigm are ignored without error.
        if (Objects.isNull(mechanismDTO) || Objects.isNull(mechanismDTO.getOperateType()) || StringUtils.isEmpty(mechanismDTO.getName())
                || StringUtils.isEmpty(mechanismDTO.getParadigm())) {
            return;
        }

        // The generated code is written back into the DTO, which updateMechanismSort, the
        // structure list and addApplicationRelation all read.
        if (StringUtils.isEmpty(mechanismDTO.getCode())) {
            mechanismDTO.setCode(UD_MECHANISM_PREFIX + UUID.randomUUID().toString().replace("-", ""));
        }
        Mechanism exist = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(mechanismDTO.getCode())), Mechanism.class);
        // With operateType 0 an existing code throws instead of being overwritten.
        if (Integer.valueOf(0).equals(mechanismDTO.getOperateType()) && Objects.nonNull(exist)) {
            throw new DWBusinessException("该机制代码已存在");
        }
        Mechanism mechanism = new Mechanism();
        BeanUtils.copyProperties(mechanismDTO, mechanism);
        // skipSimulate and composite both default to true when the DTO leaves them null.
        mechanism.setSkipSimulate(Objects.isNull(mechanismDTO.getSkipSimulate()) ? true : mechanismDTO.getSkipSimulate());
        mechanism.setComposite(Objects.isNull(mechanismDTO.getComposite()) ? true : mechanismDTO.getComposite());
        // The publisher is notified with "create" or "update" depending on whether a document
        // existed before this call.
        if (Objects.isNull(exist)) {
            this.mongoMultiVersionsRepositoryDecorator.insert(mechanism);
            componentPublisher.componentPublish(mechanism.getApplication(), mechanism.getCode(), mechanism.getName(), "MechanismVariable",
                    "create");
        } else {
            // Spring copies every property, nulls included, so fields the DTO leaves null clear
            // the stored values; only objectId, createBy and createDate are protected.
            BeanUtils.copyProperties(mechanism, exist, new String[]{"objectId", "createBy", "createDate"});
            this.mongoMultiVersionsRepositoryDecorator.save(exist);
            componentPublisher.componentPublish(mechanism.getApplication(), mechanism.getCode(), mechanism.getName(), "MechanismVariable",
                    "update");
        }
        // Runs on updates too, so saving an existing mechanism also moves it to rank 0 within its
        // paradigm.
        updateMechanismSort(mechanismDTO);
        ComponentStructuredList origin = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("mechanismCode").is(mechanism.getCode())), ComponentStructuredList.class);
        // A new mechanism gets a Mechanism-type structure list at version "1.0"; an existing one
        // only has its paradigm brought in line with the DTO.
        if (Objects.isNull(origin)) {
            ComponentStructuredList componentStructuredList = new ComponentStructuredList();
            componentStructuredList.setType(ComponentStructuredListType.Mechanism);
            componentStructuredList.setAppCode(mechanismDTO.getApplication());
            componentStructuredList.setApplication(mechanismDTO.getApplication());
            componentStructuredList.setParadigm(mechanismDTO.getParadigm());
            componentStructuredList.setMechanismCode(mechanismDTO.getCode());
            componentStructuredList.setStructureVersion("1.0");
            this.mongoMultiVersionsRepositoryDecorator.insert(componentStructuredList);
        } else {
            origin.setParadigm(mechanismDTO.getParadigm());
            this.mongoMultiVersionsRepositoryDecorator.save(origin);
        }
        // The relation is keyed by code, appCode and type "mechanism", so repeated saves update
        // one relation instead of adding more.
        addApplicationRelation(mechanismDTO);
    }

    /**
     * Removes a mechanism and what belongs to it: its document, application relations, rank
     * entries, structure list, the principles and details named in that structure, and its
     * capacities. The structure-based cleanup runs even when no Mechanism document exists, so
     * leftover data for the code can still be removed.
     */
    @Override
    public void deleteMechanism(String mechanismCode) {
        if (StringUtils.isEmpty(mechanismCode)) {
            return;
        }
        Mechanism mechanism = this.mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(mechanismCode)), Mechanism.class);
        // The publisher event, the app-scoped relation removal and the sort cleanup need the
        // mechanism's application and paradigm, so they run only when the document is found.
        if (mechanism!= null) {
            this.mongoMultiVersionsRepositoryDecorator.delete(Query.query(Criteria.where("code").is(mechanismCode)), Mechanism.class);
            componentPublisher.componentPublish(mechanism.getApplication(), mechanism.getCode(), mechanism.getName(), "MechanismVariable",
                    "delete");
            Query query = new Query();
            // This removal is scoped to the mechanism's own application; the removal at the end of
            // the method matches the code and type in any application.
            Criteria criteria = Criteria.where("code").is(mechanism.getCode()).and("type").is("mechanism").and("appCode").is(mechanism.getApplication());
            query.addCriteria(criteria);
            this.mongoMultiVersionsRepositoryDecorator.remove(query, ApplicationRelation.class);
            // Runs while the structure list still exists; deleteMechanismSort looks up sibling
            // structures, and this mechanism's code has already left the rank map, so it does not
            // count as a sibling.
            deleteMechanismSort(mechanismCode, mechanism.getParadigm(), mechanism.getApplication());
        }
        // The structure is read before it is deleted because its component tree lists the
        // principle and detail codes to delete next.
        Query query = Query.query(Criteria.where("mechanismCode").is(mechanismCode));
        ComponentStructuredList structure = this.mongoMultiVersionsRepositoryDecorator.findOne(query, ComponentStructuredList.class);
        this.mongoMultiVersionsRepositoryDecorator.delete(query, ComponentStructuredList.class);
        // Without a structure or its components there are no principle codes to follow, so
        // capacities and the any-application relation removal are also skipped.
        if (Objects.isNull(structure) || CollectionUtils.isEmpty(structure.getComponents())) {
            return;
        }
        // principle
        structure.getComponents().forEach(principleComponent -> {
            // Mirrors copyMechanism: only principles with children, and their
            // MechanismPrincipleDetail children, are deleted.
            if (ComponentTypeEnum.MechanismPrinciple.equals(principleComponent.getType()) && !CollectionUtils.isEmpty(principleComponent.getSubComponents())) {
                this.mongoMultiVersionsRepositoryDecorator.delete(Query.query(Criteria.where("code").is(principleComponent.getCode())), Principle.class);
                principleComponent.getSubComponents().forEach(detailComponent -> {
                    if (ComponentTypeEnum.MechanismPrincipleDetail.equals(detailComponent.getType())) {
                        this.mongoMultiVersionsRepositoryDecorator.delete(Query.query(Criteria.where("code").is(detailComponent.getCode())), PrincipleDetail.class);
                    }
                });
            }
        });
        // capacity
        Query capacityQuery = Query.query(Criteria.where("mechanismCode").is(mechanismCode));
        // The find only checks whether capacities exist before the remove on the same query runs.
        List<MechanismCapacity> capacityList = this.mongoMultiVersionsRepositoryDecorator.find("mechanismCapacity", capacityQuery, MechanismCapacity.class);
        if (CollectionUtils.isNotEmpty(capacityList)) {
            this.mongoMultiVersionsRepositoryDecorator.remove(capacityQuery, "mechanismCapacity", MechanismCapacity.class);
        }
        // Matches on code and type without appCode, removing mechanism relations with this code in
        // any application.
        this.mongoMultiVersionsRepositoryDecorator.remove(Query.query(Criteria.where("code").is(mechanismCode).and("type").is("mechanism")),
                ApplicationRelation.class);
    }

    /**
     * Inserts the mechanism's application relation or updates the existing one found by code,
     * appCode and type "mechanism". Updates keep objectId, createBy and createDate.
     */
    private void addApplicationRelation(MechanismDTO mechanismDTO) {
        ApplicationRelation applicationRelation = new ApplicationRelation();
        applicationRelation.setAppCode(mechanismDTO.getApplication());
        applicationRelation.setType("mechanism");
        applicationRelation.setCode(mechanismDTO.getCode());
        applicationRelation.setName(mechanismDTO.getName());
        Query query = new Query(Criteria.where("code").is(applicationRelation.getCode()).and("appCode").is(applicationRelation.getAppCode()).and("type").is("mechanism"));
        ApplicationRelation origin = this.mongoMultiVersionsRepositoryDecorator.findOne(query, ApplicationRelation.class);
        // ObjectUtils.isEmpty is true for null, so a missing relation leads to an insert.
        if (ObjectUtils.isEmpty(origin )) {
            this.mongoMultiVersionsRepositoryDecorator.insert(applicationRelation);
        }else{
            BeanUtils.copyProperties(applicationRelation, origin, new String[]{"objectId", "createBy", "createDate"});
            this.mongoMultiVersionsRepositoryDecorator.save(origin);
        }
    }

    /**
     * Moves a saved mechanism to rank 0 within its paradigm and shifts the other mechanisms of
     * that paradigm down by one. For example, sort {m1: 0, m2: 1, x: 0} with m1 and m2 in paradigm
     * P and x elsewhere becomes {m1: 1, m2: 2, x: 0, m3: 0} when m3 is saved in P. A paradigm that
     * has no rank yet is placed first and all other paradigms shift down.
     */
    private void updateMechanismSort(MechanismDTO mechanismDTO) {
        MechanismSettings mechanismSettings = this.mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByApplication(mechanismDTO.getApplication()), MechanismSettings.class);
        // A first-time settings document starts with this mechanism and its paradigm both at rank
        // 0.
        if (mechanismSettings == null) {
            mechanismSettings = new MechanismSettings();
            mechanismSettings.setApplication(mechanismDTO.getApplication());
            mechanismSettings.setAppCode(mechanismDTO.getApplication());
            // ImmutableMap is used here only in a new document that is inserted at once; the
            // update branch below calls put on the maps it reads back from storage.
            mechanismSettings.setSort(ImmutableMap.of(mechanismDTO.getCode(), 0));
            mechanismSettings.setParadigmSort(ImmutableMap.of(mechanismDTO.getParadigm(), 0));
            this.mongoMultiVersionsRepositoryDecorator.insert(mechanismSettings);
        } else {
            // Finds the structures of the same application and paradigm, projecting just
            // mechanismCode, to learn which ranked mechanisms share the paradigm.
            Query query = new Query(Criteria.where("type").is("Mechanism").and("appCode").is(mechanismDTO.getApplication())
                    .and("paradigm").is(mechanismDTO.getParadigm()));
            query.fields().include("mechanismCode");
            List<ComponentStructuredList> componentStructuredLists = this.mongoMultiVersionsRepositoryDecorator.find(query, ComponentStructuredList.class);
            List<String> mechanismCodes = componentStructuredLists.stream().map(ComponentStructuredListBO::getMechanismCode).collect(Collectors.toList());
            // 机制排序
            Map<String, Integer> mechanismSettingsSort = mechanismSettings.getSort();
            // An empty or missing rank map is replaced by a new map that holds only this
            // mechanism.
            if (MapUtils.isEmpty(mechanismSettingsSort)) {
                Map<String, Integer> newSort = new HashMap<>();
                newSort.put(mechanismDTO.getCode(), 0);
                mechanismSettings.setSort(newSort);
            } else {
                // put on keys that already exist changes values without changing the map's
                // structure, so updating while iterating is allowed; if the saved mechanism is
                // already listed, it is shifted too and then reset to 0 below.
                mechanismSettingsSort.forEach((k,v) -> {
                    if (mechanismCodes.contains(k)) {
                        mechanismSettingsSort.put(k,mechanismSettingsSort.get(k) + 1);
                    }
                });
                // Set last so the saved mechanism ends at 0 whether or not it was already ranked.
                mechanismSettingsSort.put(mechanismDTO.getCode(), 0);
            }

            // 范式排序
            Map<String, Integer> paradigmSort = mechanismSettings.getParadigmSort();
            if (paradigmSort == null) {
                paradigmSort = new HashMap<>();
            }
            // An already-ranked paradigm keeps its position; only a new paradigm moves to the
            // front.
            if (!paradigmSort.containsKey(mechanismDTO.getParadigm())) {
                paradigmSort.put(mechanismDTO.getParadigm(), 0);
                if (mechanismSettings.getParadigmSort() != null) {
                    // When paradigmSort is the stored map, this loop walks the same map it
                    // updates; the new code is skipped, so it stays at 0 while every other
                    // paradigm gains one, for example {A: 0, B: 1} plus C gives {C: 0, A: 1, B:
                    // 2}.
                    for (Map.Entry<String, Integer> entry: mechanismSettings.getParadigmSort().entrySet()) {
                        // 新创建的范式，放到第一位
                        if(entry.getKey().equals(mechanismDTO.getParadigm())){
                            continue;
                        }
                        paradigmSort.put(entry.getKey(), entry.getValue() + 1);
                    }
                }
                // Needed when the stored map was null and a new map was made; otherwise it sets
                // the same map instance again.
                mechanismSettings.setParadigmSort(paradigmSort);
            }
            // Saved in both cases, even when only the mechanism ranks changed.
            this.mongoMultiVersionsRepositoryDecorator.save(mechanismSettings);
        }
    }

    /**
     * Drops a deleted mechanism's rank. It also drops its paradigm's rank once no other mechanism
     * of that paradigm is ranked, and removes the whole settings document when no mechanism ranks
     * remain. Remaining ranks are not renumbered, which is harmless because only their relative
     * order is used. Nothing happens when there are no settings or the mechanism rank map is
     * empty.
     */
    private void deleteMechanismSort(String mechanismCode, String paradigmCode, String application) {
        MechanismSettings mechanismSettings = this.mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByApplication(application), MechanismSettings.class);
        if (mechanismSettings == null) {
            return;
        }
        // The paradigm rank and the settings document are handled only when mechanism ranks exist
        // to begin with.
        if (MapUtils.isNotEmpty(mechanismSettings.getSort())) {
            mechanismSettings.getSort().remove(mechanismCode);
            // An empty rank map after removal means the application has no ranked mechanisms left,
            // so the else branch deletes the whole settings document.
            if (!mechanismSettings.getSort().isEmpty()) {
                Query query = new Query(Criteria.where("type").is("Mechanism").and("appCode").is(application)
                        .and("paradigm").is(paradigmCode));
                query.fields().include("mechanismCode", "paradigm");
                List<ComponentStructuredList> componentStructuredLists = this.mongoMultiVersionsRepositoryDecorator.find(query, ComponentStructuredList.class);
                // These are the mechanism codes of structures in the same application and
                // paradigm; if any of them still has a rank, the paradigm is kept.
                List<String> mechanismCodes = componentStructuredLists.stream().map(ComponentStructuredListBO::getMechanismCode).collect(Collectors.toList());
                boolean exists = false;
                for (String code : mechanismCodes) {
                    if (mechanismSettings.getSort().containsKey(code)) {
                        exists = true;
                        break;
                    }
                }
                // With no ranked sibling left, the paradigm's own rank goes too, so it no longer
                // holds a place in the order.
                if (!exists) {
                    mechanismSettings.getParadigmSort().remove(paradigmCode);
                }
                this.mongoMultiVersionsRepositoryDecorator.save(mechanismSettings);
            } else {
                // Removes the settings document itself, so listMechanisms falls back to
                // create-date ordering for this application.
                this.mongoMultiVersionsRepositoryDecorator.remove(QueryUtils.findByApplication(application), MechanismSettings.class);
            }
        }

    }

}
