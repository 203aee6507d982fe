/*
 * Manages paradigms stored in MongoDB, the links between applications and paradigms, and each
 * application's per-paradigm component list. A paradigm is either owned by one application (its
 * `application` field holds that app code) or common (`application` is the sentinel
 * "commonParadigm"). Every link between an app and a paradigm is an `ApplicationRelation` of type
 * "paradigm". Each link is paired with a `ComponentStructuredListApp` of type `BaseFunction`;
 * creation writes both, and unbinding removes both. Unbinding and deletion first refuse when
 * components or mechanisms still use the paradigm. Publishing exports all common paradigms to a
 * zip and hands it to the deploy service, and the search methods page and annotate the components
 * held in those lists.
 */
package com.drarenor.athena.service.paradigm.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.resource.DWResourceBundleUtils;
import com.drarenor.athena.auth.metadata.enums.PermissionPolicyEnum;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.common.component.bo.ComponentStructuredListType;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.application.ApplicationTopicVO;
import com.drarenor.athena.dto.paradigm.CommonParadigmDto;
import com.drarenor.athena.dto.paradigm.CommonParadigmPublishParamDto;
import com.drarenor.athena.dto.paradigm.DeleteCommonParadigmDto;
import com.drarenor.athena.dto.paradigm.SaveParadigmDto;
import com.drarenor.athena.dto.paradigm.UnbindCommonParadigmDto;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.component.ComponentStructuredListApp;
import com.drarenor.athena.mongodb.domain.component.StructuredComponent;
import com.drarenor.athena.mongodb.domain.extendField.ExtendConfig;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.mechanism.Mechanism;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.MechanismCapacity;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.base.BaseEntity;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.paradigm.Paradigm;
import com.drarenor.athena.mongodb.domain.paradigm.ParadigmAppDifferenceSet;
import com.drarenor.athena.mongodb.domain.paradigm.ParadigmComponentVo;
import com.drarenor.athena.mongodb.domain.paradigm.ParadigmInfoVo;
import com.drarenor.athena.mongodb.domain.paradigm.ParadigmVo;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.application.ApplicationRelationService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.archive.ArchiveService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.extendField.ExtendFieldService;
import com.drarenor.athena.service.paradigm.ParadigmService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.LanguageUtil;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Spring service bean. Nearly all reads and writes go through `mongoUserRepositoryDecorator`. The
 * only exceptions are relation saves, which go through `applicationRelationService`, and the
 * application-name lookups in the unbind check, which use the primary repository.
 */
@Service
@Slf4j
public class ParadigmServiceImpl implements ParadigmService {

    /**
     * Repository used for every paradigm, relation, component-list, mechanism and source-document
     * query in this class.
     */
    @Autowired
    MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    @Autowired
    TenantService tenantService;

    @Autowired
    private ExtendFieldService extendFieldService;

    /**
     * Generates new paradigm codes from an application code and the fixed prefix "PD". It is used
     * both for app-owned paradigms and, with a random key, for common ones.
     */
    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    @Autowired
    private ApplicationRelationService applicationRelationService;

    /**
     * Used only to load `Application` documents by code, so that the unbind check can name the
     * blocked applications in its error message.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private ApplicationService applicationService;

    /**
     * Base directory for publishing. Each publish call works inside its own random subfolder under
     * this path and deletes that subfolder in its finally block.
     */
    @Value("${git-clone-path}")
    private String gitClonePathPrefix;

    /**
     * Writes the collected common-paradigm data into the local folder that `publish` then zips.
     */
    @Autowired
    private ArchiveService archiveService;

    /**
     * Receives the zipped publish data and returns the file id that is passed on to the deploy
     * plan.
     */
    @Autowired
    private DmcService dmcService;

    /**
     * Sends the deploy plan for common paradigms. Its string response must be exactly "success"
     * for `publish` to return normally.
     */
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;

    /**
     * Handles three modes. If a code is given, the existing paradigm is updated. Otherwise, when
     * `addFlag` is not "independence", paradigms are shared or copied into the application. When
     * `addFlag` is "independence", a new paradigm owned by the application is created. Commit and
     * operation-record entries are queued only on the update and independence paths, never on the
     * share or copy paths.
     */
    @OperationRecordCommit
    @GitLabCommit
    @Override
    public void save(SaveParadigmDto paradigm) {
        // Update mode. The paradigm is looked up by code and receives every same-named property
        // from the dto except `objectId`, `createBy` and `createDate`. Spring's
        // `BeanUtils.copyProperties` also copies null values, so a partially filled dto clears the
        // fields it leaves empty.
        if(paradigm.getCode()!=null && !paradigm.getCode().isEmpty()){
            Query query = new Query();
            query.addCriteria(Criteria.where("code").is(paradigm.getCode()));
            Paradigm mg = mongoUserRepositoryDecorator.findOne(query, Paradigm.class);
            BeanUtils.copyProperties(paradigm,mg,new String[]{"objectId","createBy","createDate"});
            Paradigm mm = mongoUserRepositoryDecorator.save(mg);
            // Queues an UPDATE commit that carries the saved document and its owning application.
            CommitLocal.add(new CommitWrapper(mm, mm.getApplication(), "paradigm", DBType.MONGO, ActionType.UPDATE));
            // The operation record stores a JSON snapshot of the saved document, produced by
            // serialising the entity and parsing it back into a `JSONObject`.
            RecordCommitLocal.add(new OperationRecordWrapper(mm.getApplication(), "paradigm", JSON.parseObject(JSON.toJSONString(mm)), "update"));
        }else{
            // Share and copy both run in this branch and can be combined in one call. The
            // independence branch below has the opposite condition, so exactly one of the two runs
            // whenever no code is given.
            if(!"independence".equals(paradigm.getAddFlag())){
                //添加关联关系
                if(CollectionUtil.isNotEmpty(paradigm.getShareParadigmCodes())){
                    // Validates every share code before anything is written. A failure therefore
                    // stops the call before the second loop creates any lists or relations for
                    // this request.
                    paradigm.getShareParadigmCodes().forEach(x ->{
                        Query applicationQuery = new Query();
                        // This query rejects a paradigm that is already linked to the current
                        // application. Without the check, sharing the same paradigm twice would
                        // create a second relation and a second empty component list.
                        applicationQuery.addCriteria(Criteria.where("code").is(x.getCode()).and("type").is("paradigm").and("appCode").is(paradigm.getApplication()));
                        List<ApplicationRelation> application = mongoUserRepositoryDecorator.find(applicationQuery, ApplicationRelation.class);
                        if(CollectionUtil.isNotEmpty(application)){
                            // The message starts with the shared paradigm's name, as passed in the
                            // dto, followed by a fixed text.
                            throw new BusinessException(x.getName().concat("\u5df2\u88ab\u5f53\u524d\u5e94\u7528\u6240\u5171\u4eab"));
                        }
                        Query applicationRelationQuery = new Query();
                        applicationRelationQuery.addCriteria(Criteria.where("code").is(x.getCode()).and("type").is("paradigm"));
                        List<ApplicationRelation> applicationRelations = mongoUserRepositoryDecorator.find(applicationRelationQuery, ApplicationRelation.class);
                        if(CollectionUtil.isNotEmpty(applicationRelations)){
                            // The limit counts every application already linked to the paradigm,
                            // across all apps, plus this one. With 49 existing relations the check
                            // gives 50 and passes; with 50 it gives 51 and throws.
                            if((applicationRelations.size()+1)>50){
                                throw new BusinessException("\u5f53\u524d\u5df2\u9009\u62e9\u5e94\u7528\u4e0d\u80fd\u8d85\u8fc7\u6700\u5927\u6570\u91cf50\uff01");
                            }
                        }
                    });
                    // Writes happen only after all codes pass validation. For each share code, an
                    // empty `BaseFunction` list and a relation are created, using the code and
                    // name supplied in the dto rather than values read from the database.
                    paradigm.getShareParadigmCodes().forEach(dto ->{
                        //新增应用和组件清单
                        saveComponentStructuredList(paradigm.getApplication(), dto.getCode());
                        //应用和范式关联关系维护
                        saveApplicationRelation(paradigm.getApplication(), dto.getCode(), dto.getName());
                    });
                }
                if(CollectionUtil.isNotEmpty(paradigm.getCopyParadigmCodes())){
                    // Copy mode creates a new paradigm with its own code under this application,
                    // taking name, lang and _autoAdd from the source. The source must exist, or
                    // sourceParadigm is null.
                    paradigm.getCopyParadigmCodes().forEach(x ->{
                        CommonParadigmDto commonParadigmDto = new CommonParadigmDto();
                        Query query = new Query();
                        query.addCriteria(Criteria.where("code").is(x.getCode()));
                        Paradigm sourceParadigm = mongoUserRepositoryDecorator.findOne(query, Paradigm.class);
                        commonParadigmDto.setName(sourceParadigm.getName());
                        commonParadigmDto.setLang(sourceParadigm.getLang());
                        commonParadigmDto.set_autoAdd(sourceParadigm.get_autoAdd());
                        // Passing the application code makes the copy owned by that application,
                        // with a code generated for it. Only name, lang and `_autoAdd` carry over;
                        // the copy starts with an empty component list of its own, and the
                        // source's components are not copied.
                        Paradigm paradigmResult = saveParadigmMethod(commonParadigmDto, paradigm.getApplication());
                        //新增应用和组件清单
                        saveComponentStructuredList(paradigm.getApplication(), paradigmResult.getCode());
                        //应用和范式关联关系维护
                        saveApplicationRelation(paradigm.getApplication(), paradigmResult.getCode(), paradigmResult.getName());
                    });
                }
            }
            // Independence mode creates a paradigm owned by the application, with a newly
            // generated "PD" code.
            if("independence".equals(paradigm.getAddFlag())){
                Paradigm saveParadigm = new Paradigm();
                String standardCode = buildGeneratorCodeUtil.createStandardCode(paradigm.getApplication(), "PD");
                saveParadigm.setCode(standardCode);
                saveParadigm.setName(paradigm.getName());
                saveParadigm.setLang(paradigm.getLang());
                saveParadigm.setApplication(paradigm.getApplication());
                saveParadigm.set_autoAdd(paradigm.get_autoAdd());
                // The generated code is written back into the dto because the component list and
                // the relation below read the code from `paradigm.getCode()`.
                paradigm.setCode(standardCode);
                // `insert` always creates a new document, unlike the `save` used in update mode.
                Paradigm mm = mongoUserRepositoryDecorator.insert(saveParadigm);
                //新增应用和组件清单
                ComponentStructuredListApp componentStructuredListApp = new ComponentStructuredListApp();
                componentStructuredListApp.setAppCode(paradigm.getApplication());
                componentStructuredListApp.setApplication(paradigm.getApplication());
                componentStructuredListApp.setType(ComponentStructuredListType.BaseFunction);
                componentStructuredListApp.setParadigm(paradigm.getCode());
                componentStructuredListApp.setVersion("1.0");
                componentStructuredListApp.setStructureVersion("1.0");
                componentStructuredListApp.setComponents(new ArrayList<>());
                mongoUserRepositoryDecorator.save(componentStructuredListApp);
                //应用和范式关联关系维护
                ApplicationRelation applicationRelation = new ApplicationRelation();
                applicationRelation.setAppCode(paradigm.getApplication());
                applicationRelation.setType("paradigm");
                applicationRelation.setCode(paradigm.getCode());
                applicationRelation.setName(paradigm.getName());
                applicationRelationService.save(applicationRelation);

                // Queues a CREATE commit for the inserted paradigm only. The component list and
                // relation written above get no commit entries.
                CommitLocal.add(new CommitWrapper(mm, mm.getApplication(), "paradigm", DBType.MONGO, ActionType.CREATE));
                RecordCommitLocal.add(new OperationRecordWrapper(mm.getApplication(), "paradigm", JSON.parseObject(JSON.toJSONString(mm)), "create"));
            }
        }
    }

    /**
     * Creates or updates a common paradigm (`application` = "commonParadigm"), depending on
     * whether the dto carries a code. In both modes the share list names applications to link to
     * the common paradigm itself. The copy list names applications that each receive their own
     * app-owned copy. The method returns true whenever it does not throw, even if nothing was
     * written.
     */
    @Override
    public Boolean saveCommonParadigm(CommonParadigmDto paradigmDto){
        // Create mode. Example: share [A, B] with copy [C] creates one common paradigm linked to A
        // and B, plus one paradigm owned by C and linked to C. Share [] with copy [C] creates an
        // unlinked common paradigm plus C's copy. When both lists are empty, a lone common
        // paradigm is created only if a name is given.
        if(StringUtils.isEmpty(paradigmDto.getCode())){
            List<String> shareParadigmAppCodes = paradigmDto.getShareParadigmAppCodes();
            if(CollectionUtil.isNotEmpty(shareParadigmAppCodes)){
                // Counts list entries as given, duplicates included: a list of 51 entries is
                // rejected even if some of them repeat.
                if(shareParadigmAppCodes.size()>50){
                    throw new BusinessException("\u5f53\u524d\u5df2\u9009\u62e9\u5e94\u7528\u4e0d\u80fd\u8d85\u8fc7\u6700\u5927\u6570\u91cf50\uff01");
                }
                // Exactly one common paradigm is created for all share apps, and each app gets its
                // own relation and empty component list pointing at that single code.
                Paradigm paradigm = saveParadigmMethod(paradigmDto, "commonParadigm");
                shareParadigmAppCodes.forEach(x ->{
                    //新增应用和组件清单
                    saveComponentStructuredList(x, paradigm.getCode());
                    //应用和范式关联关系维护
                    saveApplicationRelation(x, paradigm.getCode(), paradigm.getName());
                });
            }
            List<String> copyParadigmAppCodes = paradigmDto.getCopyParadigmAppCodes();
            if(CollectionUtil.isNotEmpty(copyParadigmAppCodes)){
                // Creates the common paradigm even when only copies were requested. The returned
                // paradigm is not used, so it stays unlinked.
                if(CollectionUtil.isEmpty(shareParadigmAppCodes)){
                    saveParadigmMethod(paradigmDto, "commonParadigm");
                }
                copyParadigmAppCodes.forEach(x ->{
                    // Each copy app gets a separate paradigm, built from the dto's name, lang and
                    // `_autoAdd` and carrying a code generated for that app.
                    Paradigm paradigm1 = saveParadigmMethod(paradigmDto, x);
                    //新增应用和组件清单
                    saveComponentStructuredList(x, paradigm1.getCode());
                    //应用和范式关联关系维护
                    saveApplicationRelation(x, paradigm1.getCode(), paradigm1.getName());
                });
            }
            // Covers the case where neither list is given. Without a name, nothing is created.
            if(CollectionUtil.isEmpty(shareParadigmAppCodes) && CollectionUtil.isEmpty(copyParadigmAppCodes) && StringUtils.isNotEmpty(paradigmDto.getName())){
                saveParadigmMethod(paradigmDto, "commonParadigm");
            }
        }else{
            // Update mode. The paradigm must exist. Lang, `_autoAdd` and name are always
            // overwritten from the dto, nulls included.
            Query query = new Query();
            query.addCriteria(Criteria.where("code").is(paradigmDto.getCode()));
            Paradigm paradigm = mongoUserRepositoryDecorator.findOne(query, Paradigm.class);
            if(Objects.isNull(paradigm)){
                throw new BusinessException("paradigm is not exists");
            }
            paradigm.setLang(paradigmDto.getLang());
            paradigm.set_autoAdd(paradigmDto.get_autoAdd());
            paradigm.setName(paradigmDto.getName());
            mongoUserRepositoryDecorator.save(paradigm);
            //原有范式共享应用
            List<String> shareParadigmAppCodes = paradigmDto.getShareParadigmAppCodes();
            // Reconciles the requested share list against the currently linked apps. The current
            // apps come from `getCommonParadigmApps`, which only returns apps the caller has a
            // role on. Links to other apps are therefore neither removed nor counted here.
            if(CollectionUtil.isNotEmpty(shareParadigmAppCodes)){
                ParadigmAppDifferenceSet differenceSet = getCommonParadigmAppDifferenceSet(paradigmDto.getCode(), shareParadigmAppCodes);
                if(CollectionUtil.isNotEmpty(differenceSet.getDifferenceSet())){
                    // Throws before any removal when one of the apps still has components or a
                    // mechanism for this paradigm. In that case no relation in this request is
                    // removed.
                    checkDeleteAppCommonParadigm(differenceSet.getDifferenceSet(), paradigmDto.getCode());
                    //删除原有范式共享应用关系
                    Query applicationRelationQuery = new Query();
                    // Removes both the relations and the component lists for the apps being
                    // dropped, keeping the one-relation-one-list pairing intact.
                    applicationRelationQuery.addCriteria(Criteria.where("code").is(paradigmDto.getCode()).and("type").is("paradigm").and("appCode").in(differenceSet.getDifferenceSet()));
                    mongoUserRepositoryDecorator.remove(applicationRelationQuery, ApplicationRelation.class);
                    Query cpmponentQuery = new Query();
                    cpmponentQuery.addCriteria(Criteria.where("paradigm").is(paradigmDto.getCode()).and("appCode").in(differenceSet.getDifferenceSet()));
                    mongoUserRepositoryDecorator.remove(cpmponentQuery, ComponentStructuredListApp.class);
                }
                // Apps newly added to the share list are linked exactly as in create mode.
                if(CollectionUtil.isNotEmpty(differenceSet.getComplementSet())){
                    differenceSet.getComplementSet().forEach(x ->{
                        //新增应用和组件清单
                        saveComponentStructuredList(x, paradigm.getCode());
                        //应用和范式关联关系维护
                        saveApplicationRelation(x, paradigm.getCode(), paradigm.getName());
                    });
                }
            }else{
                //未传共享应用时，解绑当前所有共享应用
                List<ApplicationTopicVO> commonParadigmApps = getCommonParadigmApps(paradigmDto.getCode());
                List<String> currentAppCodes = commonParadigmApps.stream().map(ApplicationTopicVO::getCode).collect(Collectors.toList());
                checkDeleteAppCommonParadigm(currentAppCodes, paradigmDto.getCode());
                //删除原有范式共享应用关系
                Query applicationRelationQuery = new Query();
                applicationRelationQuery.addCriteria(Criteria.where("code").is(paradigmDto.getCode()).and("type").is("paradigm").and("appCode").in(currentAppCodes));
                mongoUserRepositoryDecorator.remove(applicationRelationQuery, ApplicationRelation.class);
                Query cpmponentQuery = new Query();
                cpmponentQuery.addCriteria(Criteria.where("paradigm").is(paradigmDto.getCode()).and("appCode").in(currentAppCodes));
                mongoUserRepositoryDecorator.remove(cpmponentQuery, ComponentStructuredListApp.class);
            }
            //复制范式到应用
            List<String> copyParadigmAppCodes = paradigmDto.getCopyParadigmAppCodes();
            if(CollectionUtil.isNotEmpty(copyParadigmAppCodes)){
                copyParadigmAppCodes.forEach(x ->{
                    Paradigm paradigmResult = saveParadigmMethod(paradigmDto, x);
                    //新增应用和组件清单
                    saveComponentStructuredList(x, paradigmResult.getCode());
                    //应用和范式关联关系维护
                    saveApplicationRelation(x, paradigmResult.getCode(), paradigmResult.getName());
                });
            }
        }
        return true;
    }

    /**
     * Compares the currently linked, visible apps of a paradigm with the requested list. The
     * difference set holds apps to unbind (linked but not requested), and the complement set holds
     * apps to bind (requested but not linked). Example: current [A, B, C] and requested [B, C, D,
     * E] give difference [A] and complement [D, E]. The limit check then sums 2 + 3 = 5.
     */
    @NotNull
    private ParadigmAppDifferenceSet getCommonParadigmAppDifferenceSet(String paradigmCode, List<String> shareParadigmAppCodes) {
        List<ApplicationTopicVO> commonParadigmApps = getCommonParadigmApps(paradigmCode);
        List<String> currentAppCodes = commonParadigmApps.stream().map(ApplicationTopicVO::getCode).collect(Collectors.toList());
        List<String> differenceSet = currentAppCodes.stream().filter(appCode -> !shareParadigmAppCodes.contains(appCode)).collect(Collectors.toList());
        List<String> complementSet = shareParadigmAppCodes.stream().filter(appCode -> !currentAppCodes.contains(appCode)).collect(Collectors.toList());
        // The limit adds the new apps to the current count before any removal. With 50 apps
        // linked, swapping one app for another gives 1 + 50 = 51 and is rejected, even though the
        // final count would stay at 50.
        if((complementSet.size()+currentAppCodes.size())>50){
            throw new BusinessException("\u5f53\u524d\u5df2\u9009\u62e9\u5e94\u7528\u4e0d\u80fd\u8d85\u8fc7\u6700\u5927\u6570\u91cf50\uff01");
        }
        ParadigmAppDifferenceSet set = new ParadigmAppDifferenceSet();
        set.setDifferenceSet(differenceSet);
        set.setComplementSet(complementSet);
        return set;
    }

    /**
     * Creates one app-to-paradigm link of type "paradigm". It does not check for an existing link;
     * callers that need that check do it themselves, as `save` does.
     */
    private void saveApplicationRelation(String appCode, String paradigmCode, String paradigmName) {
        ApplicationRelation applicationRelation = new ApplicationRelation();
        applicationRelation.setAppCode(appCode);
        applicationRelation.setType("paradigm");
        applicationRelation.setCode(paradigmCode);
        applicationRelation.setName(paradigmName);
        applicationRelationService.save(applicationRelation);
    }

    /**
     * Creates the empty `BaseFunction` component list that every link is paired with. `appCode`
     * and `application` both hold the app code. Lookups by paradigm and `appCode` (unbind, add and
     * delete components) and by `application` (searches) therefore find the same list.
     */
    private void saveComponentStructuredList(String appCode, String paradigmCode) {
        ComponentStructuredListApp structuredListApp = new ComponentStructuredListApp();
        structuredListApp.setAppCode(appCode);
        structuredListApp.setApplication(appCode);
        structuredListApp.setType(ComponentStructuredListType.BaseFunction);
        structuredListApp.setParadigm(paradigmCode);
        structuredListApp.setVersion("1.0");
        structuredListApp.setStructureVersion("1.0");
        structuredListApp.setComponents(new ArrayList<>());
        mongoUserRepositoryDecorator.save(structuredListApp);
    }

    /**
     * Inserts a new paradigm and returns it. The sentinel "commonParadigm" keeps that value as the
     * paradigm's `application`, but a fresh random UUID is passed to the code generator. Any other
     * value is used for both the owner and the code generation.
     */
    @NotNull
    private Paradigm saveParadigmMethod(CommonParadigmDto paradigmDto, String application) {
        String applicationCode;
        if("commonParadigm".equals(application)){
            applicationCode = UUID.randomUUID().toString();
        }else{
            applicationCode = application;
        }
        String standardCode = buildGeneratorCodeUtil.createStandardCode(applicationCode, "PD");
        // Name and `_autoAdd` go through the builder, while lang and application are set
        // afterwards. All four are set before the single insert.
        Paradigm paradigm = Paradigm.builder().code(standardCode).name(paradigmDto.getName()).
                _autoAdd(paradigmDto.get_autoAdd()).build();
        paradigm.setLang(paradigmDto.getLang());
        paradigm.setApplication(application);
        mongoUserRepositoryDecorator.insert(paradigm);
        return paradigm;
    }

    /**
     * Pages through common paradigms, newest `createDate` first. Each result is marked with
     * whether any application, permitted to the caller or not, is linked to it.
     */
    @Override
    public Pagination getAllCommonParadigms(Integer pageNum, Integer pageSize, String condition){
        List<ParadigmInfoVo> paradigmInfoVos = new ArrayList<>();
        Query query = new Query();
        //获取所有类型为公用范式
        Criteria criteria = Criteria.where("application").is("commonParadigm");
        if (StringUtils.isNotBlank(condition)) {
            //根据名称和编码进行过滤查询
            String quotedCondition = Pattern.quote(condition);
            Criteria c1 = Criteria.where("code").regex(".*" + quotedCondition + ".*", "i");
            Criteria c2 = Criteria.where("name").regex(".*" + quotedCondition + ".*", "i");
            criteria.orOperator(c1,c2);
        }
        query.addCriteria(criteria);
        // The total is counted before paging is added to the query, so it covers every match
        // rather than only the current page.
        long pageCount = mongoUserRepositoryDecorator.count(query, Paradigm.class);
        Pageable pageable = Pageable.unpaged();
        // `pageNum` is 1-based. A missing `pageNum` or `pageSize`, or a `pageSize` of -1, returns
        // every match unpaged. `pageNum` 0 gives page index -1, which `PageRequest.of` rejects.
        if (pageNum != null && pageSize != null && !Integer.valueOf(-1).equals(pageSize)) {
            pageable = PageRequest.of(pageNum - 1, pageSize);
            query.with(pageable);
        }
        //add sort function
        query.with(Sort.by(Sort.Direction.DESC, "createDate"));
        List<Paradigm> paradigmList = mongoUserRepositoryDecorator.find(query, Paradigm.class);
        paradigmList.forEach(x ->{
            ParadigmInfoVo vo = new ParadigmInfoVo();
            BeanUtils.copyProperties(x,vo);
            vo.setAppBind(false);
            Query applicationRelationQuery = new Query();
            applicationRelationQuery.addCriteria(Criteria.where("code").is(x.getCode()).and("type").is("paradigm"));
            // `appBind` becomes true as soon as at least one relation of type "paradigm" names
            // this code.
            long count = mongoUserRepositoryDecorator.count(applicationRelationQuery, ApplicationRelation.class);
            if(count >= 1L){
                vo.setAppBind(true);
            }
            paradigmInfoVos.add(vo);
        });
        // The `PageImpl` is built with empty content only to derive the totals from `pageCount`.
        // For example, 23 matches with `pageSize` 10 give 3 pages. When unpaged, Spring treats the
        // page size as the content size of 0 and reports 1 page.
        Page<ParadigmInfoVo> page = new PageImpl<>(new ArrayList<>(), pageable, pageCount);
        Pagination pagination = Pagination.builder()
                .curPageNum(pageNum)
                .totalPageNum(page.getTotalPages())
                .limit(pageSize)
                .total(page.getTotalElements())
                .data(paradigmInfoVos)
                .build();
        return pagination;
    }

    /**
     * Returns the code and name of each application that is linked to the paradigm and on which
     * the current user holds the actor or manager role. A missing token or an empty authorised-app
     * result yields an empty list rather than an error.
     */
    @Override
    public List<ApplicationTopicVO> getCommonParadigmApps(String code){
        List<ApplicationTopicVO> applicationTopicVOS = new ArrayList<>();
        String token = UserHelper.getCurrentIamToken();
        if (StringUtils.isEmpty(token)) {
            log.info("Route==>ParadigmServiceImpl method=getCommonParadigmApps token is null");
            return applicationTopicVOS;
        }
        //查询有权限的应用
        String auths = PermissionPolicyEnum.APP_ACTOR.getRole().concat(",").concat(PermissionPolicyEnum.APP_MGR.getRole());
        Pagination authsApplications = applicationService.getAuthsApplications(null, token, null, null, null, auths);
        if (Objects.isNull(authsApplications) || CollectionUtil.isEmpty(authsApplications.getData())) {
            log.info("Route==>ParadigmServiceImpl method=getCommonParadigmApps authsApplications is null");
            return applicationTopicVOS;
        }
        // The authorised apps come back as generic page data, so they are serialised to JSON and
        // parsed back into `Application` objects to read their codes.
        List<Application> applications = JSONArray.parseArray(JSON.toJSONString(authsApplications.getData()), Application.class);
        List<String> appCodeList = applications.stream().map(Application::getCode).collect(Collectors.toList());
        Query applicationRelationQuery = new Query();
        applicationRelationQuery.addCriteria(Criteria.where("code").is(code).and("type").is("paradigm").and("appCode").in(appCodeList));
        List<ApplicationRelation> applicationRelations = mongoUserRepositoryDecorator.find(applicationRelationQuery, ApplicationRelation.class);
        // The relation app codes are de-duplicated, so an app linked twice still produces one
        // entry. The output order follows the `Application` query, not the relation order.
        List<String> distinctAppCodeList = applicationRelations.stream().map(ApplicationRelation::getAppCode).distinct().collect(Collectors.toList());
        Query applicationQuery = new Query();
        applicationQuery.addCriteria(Criteria.where("code").in(distinctAppCodeList));
        List<Application> applicationList = mongoUserRepositoryDecorator.find(applicationQuery, Application.class);
        applicationList.forEach(x ->{
            ApplicationTopicVO applicationTopicVO = new ApplicationTopicVO();
            applicationTopicVO.setCode(x.getCode());
            applicationTopicVO.setName(x.getName());
            applicationTopicVOS.add(applicationTopicVO);
        });
        return applicationTopicVOS;
    }

    /**
     * With an app code, lists the paradigms linked to that app. A paradigm owned by the app gets
     * type "independence", and a linked common paradigm gets type "share". Without an app code, it
     * lists every paradigm, typed "share" when its `application` is "commonParadigm" and
     * "independence" otherwise. For type "mechanismAdd", entries from extend configuration are
     * appended.
     */
    @Override
    public List<ParadigmInfoVo> getAllParadigms(String appCode, String type) {
        List<ParadigmInfoVo> paradigmInfoVos = new ArrayList<>();
        if(StringUtils.isNotEmpty(appCode)){
            //关联关系范式查询
            Query appRelationQuery = new Query();
            appRelationQuery.addCriteria(Criteria.where("appCode").is(appCode).and("type").is("paradigm"));
            // Only linked paradigms are listed for an app. An app-owned paradigm without a
            // relation does not appear.
            List<ApplicationRelation> applicationRelations = mongoUserRepositoryDecorator.find(appRelationQuery, ApplicationRelation.class);
            //应用专有范式查询
            Query query1 = new Query();
            query1.addCriteria(Criteria.where("application").is(appCode));
            List<Paradigm> paradigms = mongoUserRepositoryDecorator.find(query1, Paradigm.class);
            // Collectors.toMap throws if two paradigms owned by the app share a code, so codes
            // must be unique within an app.
            Map<String, Paradigm> paradigmMap = paradigms.stream().collect(Collectors.toMap(Paradigm::getCode, x -> x));
            applicationRelations.forEach(x ->{
                Paradigm paradigm = paradigmMap.get(x.getCode());
                if(Objects.nonNull(paradigm)){
                    ParadigmInfoVo vo = new ParadigmInfoVo();
                    BeanUtils.copyProperties(paradigm,vo);
                    vo.setParadigmType("independence");
                    paradigmInfoVos.add(vo);
                }else{
                    //查询公共范式
                    Query paradigmQuery = new Query();
                    paradigmQuery.addCriteria(Criteria.where("code").is(x.getCode()));
                    // A linked code that the app does not own is looked up globally. If it belongs
                    // to another application rather than to the common sentinel, this code sets no
                    // `paradigmType`. A relation whose paradigm no longer exists is skipped.
                    Paradigm commonParadigm = mongoUserRepositoryDecorator.findOne(paradigmQuery, Paradigm.class);
                    if(Objects.nonNull(commonParadigm)){
                        ParadigmInfoVo vo = new ParadigmInfoVo();
                        BeanUtils.copyProperties(commonParadigm,vo);
                        if(StringUtils.isNotBlank(vo.getApplication()) && "commonParadigm".equals(vo.getApplication())){
                            vo.setParadigmType("share");
                        }
                        paradigmInfoVos.add(vo);
                    }
                }
            });

        }else{
            //范式查询
            Query query = new Query();
            List<Paradigm> paradigms = mongoUserRepositoryDecorator.find(query, Paradigm.class);
            paradigms.forEach(x ->{
                ParadigmInfoVo vo = new ParadigmInfoVo();
                BeanUtils.copyProperties(x,vo);
                vo.setParadigmType("independence");
                if(StringUtils.isNotBlank(vo.getApplication()) && "commonParadigm".equals(vo.getApplication())){
                    vo.setParadigmType("share");
                }
                paradigmInfoVos.add(vo);
            });
        }
        if("mechanismAdd".equals(type)){
            mergeExtendConfigParadigm(appCode, paradigmInfoVos);
        }
        return paradigmInfoVos;
    }

    /**
     * Appends paradigms described in extension fields. Each config registered for the paradigm
     * document path of this app contributes the values of its fields that are not abandoned. Every
     * non-null value is converted, parsed as JSON into a `ParadigmInfoVo`, typed, and added.
     * Entries already in the list are not de-duplicated against these.
     */
    private void mergeExtendConfigParadigm(String appCode, List<ParadigmInfoVo> paradigms) {
        Query configQuery = new Query();
        configQuery.addCriteria(Criteria.where("compiledDocmentPath")
                .is("mongo/knowledgegraphSystem/paradigm")
                .and("application").is(appCode));
        List<ExtendConfig> ecList = mongoUserRepositoryDecorator.find(configQuery, ExtendConfig.class);
        if(CollectionUtil.isNotEmpty(ecList)){
            ecList.forEach(x ->{
                List<ExtendField> efList = mongoUserRepositoryDecorator.find(new Query(Criteria.where("configCode").is(x.getCode())
                        .and("abandon").ne(1)), ExtendField.class);
                if(CollectionUtil.isNotEmpty(efList)){
                    efList.forEach(v ->{
                        if(Objects.nonNull(v.getValue())){
                            try {
                                // The converted value must be a JSON string. A non-string result
                                // fails the cast, and that failure, like a parse error, is caught
                                // below, logged, and only that field is skipped.
                                String value = (String)extendFieldService.getRightTypeValue(v.getValueType(), v.getValue());
                                ParadigmInfoVo paradigm = JSON.parseObject(value, ParadigmInfoVo.class);
                                if(Objects.nonNull(paradigm)){
                                    paradigm.setParadigmType("independence");
                                    Query queryComponment = new Query();
                                    queryComponment.addCriteria(Criteria.where("paradigm").is(paradigm.getCode()).and("type").is(ComponentStructuredListType.BaseFunction));
                                    List<ComponentStructuredListApp> componentStructuredListApp = mongoUserRepositoryDecorator.find(queryComponment, ComponentStructuredListApp.class);
                                    // An extension paradigm counts as shared when more than one
                                    // `BaseFunction` list, across any applications, references its
                                    // code. Otherwise it stays "independence".
                                    if(CollectionUtil.isNotEmpty(componentStructuredListApp) && componentStructuredListApp.size() > 1){
                                        paradigm.setParadigmType("share");
                                    }
                                    paradigms.add(paradigm);
                                }
                            } catch (Exception e) {
                                log.error("Route==>ParadigmServiceImpl method=mergeExtendConfigParadigm error:", e);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Unbinds the listed apps from a paradigm. An empty list returns false with no changes.
     * Otherwise the method returns true, even when none of the apps was actually linked.
     */
    @Override
    public Boolean unbindCommonParadigmApps(UnbindCommonParadigmDto dto){
        if(CollectionUtil.isEmpty(dto.getShareParadigmAppCodes())){
            return false;
        }
        //解绑前校验，是否有组件/机制绑定
        checkDeleteAppCommonParadigm(dto.getShareParadigmAppCodes(), dto.getCode());

        //解绑应用关系
        Query applicationRelationQuery = new Query();
        // Relations and component lists are removed together so that no orphaned list remains for
        // an unbound app.
        applicationRelationQuery.addCriteria(Criteria.where("code").is(dto.getCode()).and("type").is("paradigm").and("appCode").in(dto.getShareParadigmAppCodes()));
        mongoUserRepositoryDecorator.remove(applicationRelationQuery, ApplicationRelation.class);
        //范式与组件关联解绑
        Query cpmponentQuery = new Query();
        cpmponentQuery.addCriteria(Criteria.where("paradigm").is(dto.getCode()).and("appCode").in(dto.getShareParadigmAppCodes()));
        mongoUserRepositoryDecorator.remove(cpmponentQuery, ComponentStructuredListApp.class);
        return true;
    }

    /**
     * 解绑范式前检查
     */
    private void checkDeleteAppCommonParadigm(List<String> shareParadigmAppCodes, String paradigmCode) {
        StringBuilder errorMsg = new StringBuilder();
        for (String appCode : shareParadigmAppCodes) {
            Query queryComponent = new Query();
            queryComponent.addCriteria(Criteria.where("paradigm").is(paradigmCode).and("type").is(ComponentStructuredListType.BaseFunction).and("appCode").is(appCode));
            ComponentStructuredListApp componentStructuredListApp =
                    mongoUserRepositoryDecorator.findOne(queryComponent, ComponentStructuredListApp.class);
            if (componentStructuredListApp != null && CollectionUtil.isNotEmpty(componentStructuredListApp.getComponents())) {
               Application app = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(appCode)), Application.class);
               errorMsg.append(app.getName()).append(",");
               // An app already blocked by its components skips the mechanism check, so it is
               // named only once.
               continue;
            }

            Mechanism mechanism = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("paradigm").is(paradigmCode)
                    .and("application").is(appCode)), Mechanism.class);
            if (mechanism != null) {
                Application app = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(appCode)), Application.class);
                errorMsg.append(app.getName()).append(",");
            }
        }

        // The trailing comma is cut off before building the message. For example, blocked apps A
        // and B give "A,B," and that becomes "A,B".
        if (StringUtils.isNotBlank(errorMsg)) {
            String errorMsgStr = "\u5f53\u524d\u5df2\u9009\u62e9\u5e94\u7528\u4e0d\u53ef\u89e3\u7ed1\uff0c\u8bf7\u5148\u79fb\u9664"
                    .concat(errorMsg.substring(0, errorMsg.length() -1))
                    .concat("\u4e2d\u8303\u5f0f\u4e0b\u5173\u8054\u7684\u673a\u5236\u8bbe\u8ba1\u5185\u5bb9\u53ca\u7ec4\u4ef6\u6e05\u5355");

            throw new BusinessException(errorMsgStr);
        }
    }

    /**
     * 删除公用范式
     */
    @Override
    public Boolean deleteCommonParadigm(DeleteCommonParadigmDto dto){
        log.info("Route==>ParadigmServiceImpl method=deleteCommonParadigm dto={}", JSON.toJSONString(dto));
        Query relationQuery = new Query();
        relationQuery.addCriteria(Criteria.where("code").is(dto.getCode()).and("type").is("paradigm"));
        List<ApplicationRelation> applicationRelations = mongoUserRepositoryDecorator.find(relationQuery, ApplicationRelation.class);
        if(CollectionUtil.isNotEmpty(applicationRelations)){
            throw new BusinessException("\u8be5\u8303\u5f0f\u4e0b\u5df2\u5173\u8054\u5e94\u7528\uff0c\u8bf7\u5148\u89e3\u7ed1\u5e94\u7528\u518d\u5220\u9664\uff01");
        }
        Query cpmponentQuery = new Query();
        cpmponentQuery.addCriteria(Criteria.where("paradigm").is(dto.getCode()));
        List<ComponentStructuredListApp> componentStructuredListApps = mongoUserRepositoryDecorator.find(cpmponentQuery, ComponentStructuredListApp.class);
        if(CollectionUtil.isNotEmpty(componentStructuredListApps)){
            throw new BusinessException("\u5f53\u524d\u8303\u5f0f\u4e0b\u5b58\u5728\u5173\u8054\u5e94\u7528\u7684\u7ec4\u4ef6\u6e05\u5355\uff0c\u8bf7\u5148\u89e3\u7ed1\u5e94\u7528\uff01");
        }
        Query query2 = new Query();
        query2.addCriteria(Criteria.where("code").is(dto.getCode()));
        mongoUserRepositoryDecorator.remove(query2, Paradigm.class);
        return true;
    }

    /**
     * Exports all common paradigms and submits them for deployment. The paradigms are compiled
     * into a unique temporary folder, zipped, and uploaded. A deploy plan is then sent with the
     * environment, file id, token and tenant. The method can only return normally when the deploy
     * response equals "success", so that string is its only return value.
     */
    @Override
    public String publish(CommonParadigmPublishParamDto dto, String token) {
        Map<String, List<Map>> dataMap = new HashMap<>();
        // A random subfolder per call keeps concurrent publishes from writing into the same
        // directory.
        String gitClonePath = gitClonePathPrefix + File.separator + IdUtil.fastSimpleUUID();
        File designDataFileZip = null;
        String retJson = null;
        try {
            getPublishData(dataMap);
            String localPath = gitClonePath + File.separator + "commonParadigm";
            archiveService.compileCommonParadigmDBToFolder(dataMap, localPath);
            // The zip is built from the folder's contents. The `false` flag keeps the
            // "commonParadigm" folder itself out of the archive's paths.
            designDataFileZip = ZipUtil.zip(gitClonePath + File.separator + "commonParadigm", IdUtil.fastSimpleUUID()+".zip", false);
            String designDataFilId = dmcService.uploadFile2Dmc(designDataFileZip);
            //发版所需数据参数
            String currentTenantId = tenantService.getTenantByToken(token);
            JSONObject deployer = new JSONObject();
            deployer.put("env", dto.getEnv());
            deployer.put("fileId", designDataFilId);
            deployer.put("token", token);
            deployer.put("tenantId", currentTenantId);
            //日志中不输出token
            JSONObject logParam = new JSONObject(new HashMap<>(deployer));
            logParam.remove("token");
            log.debug("Route==>ParadigmServiceImpl method=publish addCommonParadigmDeployPlanParam:{}", JSON.toJSONString(logParam));
            //调用发版接口
            retJson = deployServiceApiHelper.addCommonParadigmDeployPlan(deployer,  token);
            // Any response other than exactly "success" fails. The error shows the response text,
            // or a fixed message when the response is empty.
            if(StringUtils.isEmpty(retJson) || !"success".equals(retJson)){
                throw new BusinessException(StringUtils.isEmpty(retJson) ? "\u53d1\u7248\u5931\u8d25\uff01": retJson);
            }
            log.debug("Route==>ParadigmServiceImpl method=publish addCommonParadigmDeployPlanResult:{}", retJson);
        } catch (Exception e) {
            log.error("Route==>ParadigmServiceImpl method=publish error:", e);
            // Every failure, including the business error above, reaches the caller wrapped in a
            // `RuntimeException`.
            throw new RuntimeException(e);
        } finally {
            // Cleanup runs on success and on failure alike. The zip is deleted only if it was
            // created; the temporary folder is always deleted.
            if (designDataFileZip != null) {
                FileUtil.del(designDataFileZip);
            }
            FileUtil.del(gitClonePath); //删除本地临时文件
        }
        return retJson;
    }

    /**
     * 获取发版组装数据：范式（公用范式）数据
     */
    private void getPublishData(Map<String, List<Map>> dataMap) {
        //范式数据
        Query paradigmQuery = new Query();
        paradigmQuery.addCriteria(Criteria.where("application").is("commonParadigm"));
        List<Map> paradigms = mongoUserRepositoryDecorator.find("paradigm", paradigmQuery, Map.class);
        setObjectId(paradigms);
        dataMap.put("paradigm", paradigms);
    }

    /**
     * mongo内部id转化为 String类型, 适配导入逻辑
     */
    private void setObjectId(List<Map> collectionMap) {
        collectionMap.parallelStream().forEach(item ->
                item.put("_id", item.get("_id").toString())
        );
    }

    /**
     * Deletes a paradigm by code. The guards run even when no paradigm with the code exists, and
     * the mechanism check looks across all applications. When a paradigm is found and removed, all
     * of its component lists of every type are removed too. Only a DELETE commit is queued; no
     * relations are removed and no operation record is written.
     */
    @Override
    public void delete(String code) {
        Query query = new Query();
        query.addCriteria(Criteria.where("code").is(code));
        Paradigm mg = mongoUserRepositoryDecorator.findOne(query, Paradigm.class);

        // Deletion is refused while any BaseFunction list of the code has components, or
        // while any mechanism uses the paradigm.
        Query queryComponment = new Query();
        queryComponment.addCriteria(Criteria.where("paradigm").is(code).and("type").is(ComponentStructuredListType.BaseFunction));
        List<ComponentStructuredListApp> componentStructuredListApps = mongoUserRepositoryDecorator.find(queryComponment, ComponentStructuredListApp.class);
        if(componentStructuredListApps.stream().anyMatch(x -> CollectionUtil.isNotEmpty(x.getComponents()))){
            throw new BusinessException("There are components within the paradigm");
        }
        Mechanism mechanism = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("paradigm").is(code)), Mechanism.class);
        if (mechanism != null) {
            throw new BusinessException("There are mechanisms within the paradigm");
        }

        if (!ObjectUtils.isEmpty(mg)) {
            mongoUserRepositoryDecorator.remove(query, Paradigm.class);
            Query queryAllComponment = new Query();
            queryAllComponment.addCriteria(Criteria.where("paradigm").is(code));
            mongoUserRepositoryDecorator.remove(queryAllComponment, ComponentStructuredListApp.class);
            CommitLocal.add(new CommitWrapper(mg, mg.getApplication(), "paradigm", DBType.MONGO, ActionType.DELETE));
        }

    }

    /**
     * True when at least one paradigm document has this code.
     */
    @Override
    public boolean exists(String code) {
        Query query = new Query();
        query.addCriteria(Criteria.where("code").is(code));
        Paradigm mg = mongoUserRepositoryDecorator.findOne(query, Paradigm.class);
        return mg != null;
    }

    /**
     * Returns only paradigms owned by the given application whose `_autoAdd` is the string "Y".
     * Linked common paradigms are not included.
     */
    @Override
    public List<Paradigm> atuoAddParadigm(String application) {
        Query query = new Query();
        query.addCriteria(Criteria.where("application").is(application)
                                  .and("_autoAdd")
                                  .is("Y"));
        List<Paradigm> paradigms = mongoUserRepositoryDecorator.find(query, Paradigm.class);
        return paradigms;
    }

    /**
     * Returns the linked paradigms of an application whose `_autoAdd` is "Y". Because `save` also
     * links app-owned paradigms to their own app, both owned and shared paradigms are covered.
     * With no relations, the `in` over an empty list returns nothing.
     */
    @Override
    public List<Paradigm> autoAddAllParadigm(String application) {
        Query appRelationQuery = new Query();
        appRelationQuery.addCriteria(Criteria.where("appCode").is(application).and("type").is("paradigm"));
        List<ApplicationRelation> applicationRelations = mongoUserRepositoryDecorator.find(appRelationQuery, ApplicationRelation.class);
        List<String> paradigmCodeList = applicationRelations.stream().map(ApplicationRelation::getCode).collect(Collectors.toList());
        Query query1 = new Query();
        query1.addCriteria(Criteria.where("code").in(paradigmCodeList).and("_autoAdd").is("Y"));
        return mongoUserRepositoryDecorator.find(query1, Paradigm.class);
    }

    /**
     * Lists, filters and pages the components of one type held in the app's `BaseFunction` list
     * for one paradigm. The steps run in order: type filter, add-method filter, filter by
     * membership in other paradigms, text filter, ordering, then annotation with every paradigm
     * holding each component and localisation of names. Paging is done in memory over the filtered
     * list.
     */
    @Override
    public Pagination searchComponentsByParadigmCode(String application, String code, String inParadigmCode, String type,
                                                     String _addMethodd, String condition, Integer pageNum,
                                                     Integer pageSize, String order) {
        Query query = new Query();
        query.addCriteria(Criteria.where("paradigm").is(code).and("type").is(ComponentStructuredListType.BaseFunction).and("appCode").is(application));
        Query queryAll = new Query();
        queryAll.addCriteria(Criteria.where("application").is(application).and("type").is(ComponentStructuredListType.BaseFunction));
        ComponentStructuredListApp componentStructuredListApp =
                mongoUserRepositoryDecorator.findOne(query, ComponentStructuredListApp.class);
        // A missing list yields an empty page reporting 0 total pages. `empty()`, used further
        // down, reports 1 instead.
        if (componentStructuredListApp == null) {
            Pagination pagination = Pagination.builder()
                    .curPageNum(pageNum)
                    .totalPageNum(0)
                    .limit(pageSize)
                    .total(0L)
                    .data(new ArrayList<>())
                    .build();
            return pagination;
        }

        // All `BaseFunction` lists of the app are needed twice: for the paradigm-membership filter
        // and for annotating each component with its paradigms.
        List<ComponentStructuredListApp> allComponentStructuredListApp =
                mongoUserRepositoryDecorator.find(queryAll, ComponentStructuredListApp.class);

        List<Paradigm> paradigms = mongoUserRepositoryDecorator.find(QueryUtils.findByApplication(application), Paradigm.class);
        String locale = DWResourceBundleUtils.getCurrentLocale().toString();
        paradigms.forEach(x -> x.setName(
                LanguageUtil.processLocaleLanguage(x.getLang(), locale, "name", x.getName())));
        // Paradigm names are localised before they are put into the map. Duplicate paradigm codes
        // among the app's paradigms would make `toMap` throw.
        Map<String, String> paradigmNameMap = paradigms.stream()
                .collect(Collectors.toMap(Paradigm::getCode, Paradigm::getName));
        List<StructuredComponent> structuredComponents = componentStructuredListApp.getComponents();
        List<ParadigmComponentVo> components = new ArrayList<>();
        if(CollectionUtil.isEmpty(structuredComponents)){
            return empty(pageSize, pageNum);
        }
        for (StructuredComponent structuredComponent : structuredComponents) {
            ParadigmComponentVo component = new ParadigmComponentVo();
            BeanUtils.copyProperties(structuredComponent, component);
            components.add(component);
        }
        // `type` is required; every component whose type does not equal it is dropped.
        components = components.stream().filter(component -> type.equals(component.getType())).collect(Collectors.toList());
        // Filtering by add method happens only when the value is one of the two stored method
        // labels. Any other value, null included, leaves the list unfiltered.
        if ("\u81ea\u52a8".equals(_addMethodd) || "\u624b\u52a8".equals(_addMethodd)) {
            components =
                    components.stream().filter(component -> _addMethodd.equals(component.get_addMethodd())).collect(Collectors.toList());
        }
        if (StringUtils.isNotEmpty(inParadigmCode)) {
            // `inParadigmCode` is a comma-separated list of paradigm codes. Only components whose
            // code also appears in one of those paradigms' lists are kept.
            List<String> paradigmCodes = Arrays.asList(inParadigmCode.split(","));
            List<ComponentStructuredListApp> chooseComponentStructuredListApp = allComponentStructuredListApp.stream().filter(
                    oneComponentStructuredListApp -> paradigmCodes.contains(oneComponentStructuredListApp.getParadigm())).collect(Collectors.toList());
            Set<String> componentCodes = new HashSet<>();
            chooseComponentStructuredListApp.forEach(item -> {
                List<StructuredComponent> components1 = item.getComponents();
                Set<String> collect = components1.stream().map(t -> t.getCode()).collect(Collectors.toSet());
                componentCodes.addAll(collect);
            });
            components = components.stream().filter(component -> componentCodes.contains(component.getCode())).collect(Collectors.toList());
        }
        if (StringUtils.isNotEmpty(condition)) {
            // The text filter is a case-sensitive substring match on the stored code and name. It
            // runs before localisation, so it does not see translated names.
            components = components.stream().filter(component -> component.getCode().contains(condition) || component.getName().contains(condition)).collect(Collectors.toList());
        }
        // `addComponents` appends new entries at the end of the list. The default order, empty or
        // "desc", reverses the list so that the latest additions come first.
        if (StringUtils.isEmpty(order) || "desc".equals(order)) {
            Collections.reverse(components);
        }
        handleComponentsInParadigm(components, allComponentStructuredListApp, paradigmNameMap);
        processLocaleLanguage(type, components, locale);
        Integer total = components.size();
        // Page count and slice bounds are computed by hand. Example with 23 items and `pageSize`
        // 10: 23 / 10 = 2 with remainder 3, which gives 3 pages. Page 1 covers 0..10 and page 3
        // covers 20..23.
        Integer totalPageNum = total / pageSize;
        Integer lastPageNumSize = total % pageSize;
        if (lastPageNumSize > 0 || total == 0) {
            totalPageNum++;
        }
        int fromIndex = (pageNum - 1) * pageSize;
        int toIndex = totalPageNum.equals(pageNum) ? fromIndex + lastPageNumSize : fromIndex + pageSize;
        // When the total divides evenly, the remainder is 0 and the last page's bound collapses.
        // Example with 20 items and page 2: 10..10 is widened to 10..20. With 0 items there is 1
        // page and 0..0 stays an empty slice.
        if (fromIndex == toIndex && total > 0) {
            toIndex += pageSize;
        }
        // `pageNum` must lie between 1 and `totalPageNum`. A page past the end gives bounds beyond
        // the list, and `subList` throws.
        components = components.subList(fromIndex, toIndex);
        Pagination pagination = Pagination.builder()
                .curPageNum(pageNum)
                .totalPageNum(totalPageNum)
                .limit(pageSize)
                .total(Long.valueOf(total))
                .data(components)
                .build();
        return pagination;
    }

    /**
     * Replaces each component's name with the localised name of its source document, chosen by
     * type. Data entries and reports come from activities; monitor rules, projects and tasks come
     * from their own collections, keyed by code; service compositions come from templates, keyed
     * by id. A code with no source document ends up with a null name. Types not listed keep their
     * names. The add-method label is then replaced by its locale form.
     */
    private void processLocaleLanguage(String type, List<ParadigmComponentVo> components, String locale) {
        if (CollectionUtil.isEmpty(components)) {
            return;
        }
        List<String> codeList = components.stream().map(ParadigmComponentVo::getCode).collect(Collectors.toList());
        switch (type){
            case "BaseDataEntry":
            case "Report":
                List<Neo4jActivity> activityList = mongoUserRepositoryDecorator.find(new Query(Criteria.where("code").in(codeList)), Neo4jActivity.class);
                // Activities use the map-based language lookup, while the other types use
                // `processLocaleLanguage`. Duplicate codes among the loaded documents would make
                // `toMap` throw.
                Map<String, String> activityMap = activityList.stream().collect(Collectors.toMap(Neo4jActivity::getCode, activity ->
                        LanguageUtil.processLocaleLanguageByMap(activity.getLang(), locale, "name", activity.getName())));
                components.forEach(x -> x.setName(activityMap.get(x.getCode())));
                break;
            case "MonitorRule":
                List<MonitorRule> monitorRules = mongoUserRepositoryDecorator.find(new Query(Criteria.where("code").in(codeList)), MonitorRule.class);
                Map<String, String> ruleMap = monitorRules.stream().collect(Collectors.toMap(MonitorRule::getCode, rule ->
                        LanguageUtil.processLocaleLanguage(rule.getLang(), locale, "name", rule.getName())));
                components.forEach(x -> x.setName(ruleMap.get(x.getCode())));
                break;
            case "Project":
                List<Project> projectList = mongoUserRepositoryDecorator.find(new Query(Criteria.where("code").in(codeList)), Project.class);
                Map<String, String> projectMap = projectList.stream().collect(Collectors.toMap(Project::getCode, project ->
                        LanguageUtil.processLocaleLanguage(project.getLang(), locale, "name", project.getName())));
                components.forEach(x -> x.setName(projectMap.get(x.getCode())));
                break;
            case "ServiceComposition":
                // Service-composition components store the template id in their code field, so
                // templates are matched on `id` rather than `code`.
                List<AdTemplate> templateList = mongoUserRepositoryDecorator.find(new Query(Criteria.where("id").in(codeList)), AdTemplate.class);
                Map<String, String> templateMap = templateList.stream().collect(Collectors.toMap(AdTemplate::getId, template ->
                        LanguageUtil.processLocaleLanguage(template.getLang(), locale, "name", template.getName())));
                components.forEach(x -> x.setName(templateMap.get(x.getCode())));
                break;
            case "Task":
                List<Task> taskList = mongoUserRepositoryDecorator.find(new Query(Criteria.where("code").in(codeList)), Task.class);
                Map<String, String> taskMap = taskList.stream().collect(Collectors.toMap(Task::getCode, task ->
                        LanguageUtil.processLocaleLanguage(task.getLang(), locale, "name", task.getName())));
                components.forEach(x -> x.setName(taskMap.get(x.getCode())));
                break;
        }

        Map<String, String> handMovement = new HashMap<>(); //手動
        handMovement.put("zh_TW", "\u624b\u52d5");
        handMovement.put("zh_CN", "\u624b\u52a8");
        handMovement.put("en_US", "\u624b\u52a8");
        Map<String, String> auto = new HashMap<>();         //自動
        auto.put("zh_TW", "\u81ea\u52d5");
        auto.put("zh_CN", "\u81ea\u52a8");
        auto.put("en_US", "\u81ea\u52a8");
        // Only the first of the two stored labels maps to the `auto` table; every other value,
        // null included, maps to the `handMovement` table. A locale that is none of the three keys
        // yields a null label.
        components.forEach(x -> x.set_addMethodd("\u81ea\u52a8".equals(x.get_addMethodd()) ? auto.get(locale) : handMovement.get(locale)));
    }

    /**
     * Pages the source documents of one component type that belong to the application, with the
     * paging and counting done in MongoDB. Each page is then annotated against the app's component
     * lists. `isInParadigm` true keeps only documents whose code appears in any `BaseFunction`
     * list of the app, false keeps only those that do not, and null applies no such filter. With a
     * paradigm code, each result is flagged as in or out of that paradigm; otherwise, each lists
     * every paradigm that holds it.
     */
    @Override
    public Pagination<ParadigmComponentVo> searchComponentsByApplication(String application, String code, String type, Boolean isInParadigm, String condition, Integer pageNum, Integer pageSize) {
        Query queryAll = new Query();
        queryAll.addCriteria(Criteria.where("application").is(application).and("type").is(ComponentStructuredListType.BaseFunction));
        List<ComponentStructuredListApp> allComponentStructuredListApp = mongoUserRepositoryDecorator.find(queryAll, ComponentStructuredListApp.class);
        // Only entries of the requested type are collected, so the membership filter compares
        // codes within that type.
        Set<String> allInParadigmCodes = new HashSet<>();
        if (CollectionUtil.isNotEmpty(allComponentStructuredListApp)) {
            allComponentStructuredListApp.forEach(componentStructuredListApp1 -> {
                List<StructuredComponent> components1 = componentStructuredListApp1.getComponents();
                if (CollectionUtil.isNotEmpty(components1)) {
                    Set<String> collect =
                            components1.stream().filter(component -> type.equals(component.getType())).map(component -> component.getCode()).collect(Collectors.toSet());
                    allInParadigmCodes.addAll(collect);
                }
            });
        }

        List<Paradigm> paradigms = mongoUserRepositoryDecorator.find(QueryUtils.findByApplication(application), Paradigm.class);
        String locale = DWResourceBundleUtils.getCurrentLocale().toString();
        paradigms.forEach(x -> x.setName(
                LanguageUtil.processLocaleLanguage(x.getLang(), locale, "name", x.getName())));
        Map<String, String> paradigmNameMap = paradigms.stream()
                .collect(Collectors.toMap(Paradigm::getCode, Paradigm::getName));

        Query query1 = new Query();
        // `pageNum` is 1-based here as well, and `PageRequest.of` rejects a `pageNum` below 1.
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        if (isInParadigm == null) {
            query1.with(pageable);
        }
        query1.with(pageable);
        Criteria conditionCriteria = null;
        if (StringUtils.isNotEmpty(condition)) {
            // The user text is regex-quoted and wrapped as a substring pattern. It is then matched
            // against code, name and id under one `$or`.
            condition = ".*" + Pattern.quote(condition) + ".*";
            Criteria criteria = new Criteria();
            criteria.orOperator(Criteria.where("code").regex(condition, "six"), Criteria.where("name").regex(condition,
                    "six"), Criteria.where("id").regex(condition, "six"));
            query1.addCriteria(criteria);
            // The same `$or` criterion is kept so that each count query can apply the same text
            // filter as the paged query.
            conditionCriteria = criteria;
        }
        List<ParadigmComponentVo> components = new ArrayList<>();
        Long count = 0L;
        // Every case builds a paged query and a matching unpaged count query with the same
        // filters. An unknown type runs no query and returns an empty data list with total 0.
        switch (type) {
            case "BaseDataEntry": {
                Query queryBaseDataEntryCount = new Query();
                // Base data entries are activities in the app's namespace whose pattern is
                // "DATA_ENTRY".
                query1.addCriteria(Criteria.where("nameSpace").is(application).and("pattern").is("DATA_ENTRY"));
                queryBaseDataEntryCount.addCriteria(Criteria.where("nameSpace").is(application).and("pattern").is("DATA_ENTRY"));
                if (conditionCriteria != null) {
                    queryBaseDataEntryCount.addCriteria(conditionCriteria);
                }
                handleIsInParadigmCondition(isInParadigm, query1, queryBaseDataEntryCount, "code",
                        allInParadigmCodes);
                count = mongoUserRepositoryDecorator.count(queryBaseDataEntryCount, Neo4jActivity.class);
                List<Neo4jActivity> neo4jActivities = mongoUserRepositoryDecorator.find(query1, Neo4jActivity.class);
                // An empty page returns `empty()`, which reports total 0 and one page. This
                // applies even when `count` found matches that lie on earlier pages.
                if (CollectionUtil.isEmpty(neo4jActivities)) {
                    return empty(pageSize, pageNum);
                }
                neo4jActivities.forEach(item -> {
                    ParadigmComponentVo component = new ParadigmComponentVo();
                    component.setCode(item.getCode());
                    String name = LanguageUtil.processLocaleLanguageByMap(item.getLang(), locale, "name", item.getName());
                    component.setName(name);
                    components.add(component);
                });
                break;
            }
            case "MechanismVariable": {
                query1.addCriteria(Criteria.where("application").is(application));
                Query queryMechanismCount = new Query();
                queryMechanismCount.addCriteria(Criteria.where("application").is(application));
                if (conditionCriteria != null) {
                    queryMechanismCount.addCriteria(conditionCriteria);
                }
                handleIsInParadigmCondition(isInParadigm, query1, queryMechanismCount, "code", allInParadigmCodes);
                count = mongoUserRepositoryDecorator.count(queryMechanismCount, Mechanism.class);
                List<Mechanism> mechanisms = mongoUserRepositoryDecorator.find(query1, Mechanism.class);
                if (CollectionUtil.isEmpty(mechanisms)) {
                    return empty(pageSize, pageNum);
                }
                mechanisms.forEach(item -> {
                    ParadigmComponentVo component = new ParadigmComponentVo();
                    component.setCode(item.getCode());
                    String name = LanguageUtil.processLocaleLanguage(item.getLang(), locale, "name", item.getName());
                    component.setName(name);
                    components.add(component);
                });
                break;
            }
            case "MonitorRule": {
                query1.addCriteria(Criteria.where("application").is(application));
                Query queryMonitorRuleCount = new Query();
                queryMonitorRuleCount.addCriteria(Criteria.where("application").is(application));
                if (conditionCriteria != null) {
                    queryMonitorRuleCount.addCriteria(conditionCriteria);
                }
                handleIsInParadigmCondition(isInParadigm, query1, queryMonitorRuleCount, "code", allInParadigmCodes);
                count = mongoUserRepositoryDecorator.count(queryMonitorRuleCount, MonitorRule.class);
                List<MonitorRule> monitorRules = mongoUserRepositoryDecorator.find(query1, MonitorRule.class);
                if (CollectionUtil.isEmpty(monitorRules)) {
                    return empty(pageSize, pageNum);
                }
                monitorRules.forEach(item -> {
                    ParadigmComponentVo component = new ParadigmComponentVo();
                    component.setCode(item.getCode());
                    String name = LanguageUtil.processLocaleLanguage(item.getLang(), locale, "name", item.getName());
                    component.setName(name);
                    components.add(component);
                });
                break;
            }
            case "Project": {
                query1.addCriteria(Criteria.where("application").is(application));
                Query queryProjectCount = new Query();
                queryProjectCount.addCriteria(Criteria.where("application").is(application));
                if (conditionCriteria != null) {
                    queryProjectCount.addCriteria(conditionCriteria);
                }
                handleIsInParadigmCondition(isInParadigm, query1, queryProjectCount, "code", allInParadigmCodes);
                count = mongoUserRepositoryDecorator.count(queryProjectCount, Project.class);
                List<Project> projects = mongoUserRepositoryDecorator.find(query1, Project.class);
                if (CollectionUtil.isEmpty(projects)) {
                    return empty(pageSize, pageNum);
                }
                projects.forEach(item -> {
                    ParadigmComponentVo component = new ParadigmComponentVo();
                    component.setCode(item.getCode());
                    String name = LanguageUtil.processLocaleLanguage(item.getLang(), locale, "name", item.getName());
                    component.setName(name);
                    components.add(component);
                });
                break;
            }
            case "Report": {
                // Reports are activities in the app's namespace with either of the two statement
                // patterns.
                query1.addCriteria(Criteria.where("nameSpace").is(application).and("pattern").in("STATEMENT",
                        "MOBI-STATEMENT"));
                Query queryReportCount = new Query();
                queryReportCount.addCriteria(Criteria.where("nameSpace").is(application).and("pattern").in("STATEMENT",
                        "MOBI-STATEMENT"));
                if (conditionCriteria != null) {
                    queryReportCount.addCriteria(conditionCriteria);
                }
                handleIsInParadigmCondition(isInParadigm, query1, queryReportCount, "code",
                        allInParadigmCodes);
                count = mongoUserRepositoryDecorator.count(queryReportCount, Neo4jActivity.class);
                List<Neo4jActivity> reports = mongoUserRepositoryDecorator.find(query1, Neo4jActivity.class);
                if (CollectionUtil.isEmpty(reports)) {
                    return empty(pageSize, pageNum);
                }
                reports.forEach(item -> {
                    ParadigmComponentVo component = new ParadigmComponentVo();
                    component.setCode(item.getCode());
                    String name = LanguageUtil.processLocaleLanguageByMap(item.getLang(), locale, "name", item.getName());
                    component.setName(name);
                    components.add(component);
                });
                break;
            }
            case "ServiceComposition": {
                // Templates are tied to the app through `applicationCode`, and their membership in
                // the paradigm lists is matched on `id`, consistent with `processLocaleLanguage`.
                query1.addCriteria(Criteria.where("applicationCode").is(application));
                Query queryServiceCompositionCount = new Query();
                queryServiceCompositionCount.addCriteria(Criteria.where("applicationCode").is(application));
                if (conditionCriteria != null) {
                    queryServiceCompositionCount.addCriteria(conditionCriteria);
                }
                handleIsInParadigmCondition(isInParadigm, query1, queryServiceCompositionCount, "id",
                        allInParadigmCodes);
                count = mongoUserRepositoryDecorator.count(queryServiceCompositionCount, AdTemplate.class);
                List<AdTemplate> adTemplates = mongoUserRepositoryDecorator.find(query1, AdTemplate.class);
                if (CollectionUtil.isEmpty(adTemplates)) {
                    return empty(pageSize, pageNum);
                }
                adTemplates.forEach(item -> {
                    ParadigmComponentVo component = new ParadigmComponentVo();
                    component.setCode(item.getId());
                    String name = LanguageUtil.processLocaleLanguage(item.getLang(), locale, "name", item.getName());
                    component.setName(name);
                    components.add(component);
                });
                break;
            }
            case "Task": {
                query1.addCriteria(Criteria.where("application").is(application));
                Query queryTaskCount = new Query();
                queryTaskCount.addCriteria(Criteria.where("application").is(application));
                if (conditionCriteria != null) {
                    queryTaskCount.addCriteria(conditionCriteria);
                }
                handleIsInParadigmCondition(isInParadigm, query1, queryTaskCount, "code", allInParadigmCodes);
                count = mongoUserRepositoryDecorator.count(queryTaskCount, Task.class);
                List<Task> tasks = mongoUserRepositoryDecorator.find(query1, Task.class);
                if (CollectionUtil.isEmpty(tasks)) {
                    return empty(pageSize, pageNum);
                }
                tasks.forEach(item -> {
                    ParadigmComponentVo component = new ParadigmComponentVo();
                    component.setCode(item.getCode());
                    String name = LanguageUtil.processLocaleLanguage(item.getLang(), locale, "name", item.getName());
                    component.setName(name);
                    components.add(component);
                });
                break;
            }
        }
        if (StringUtils.isNotEmpty(code)) {
            // The first app list whose paradigm equals the code is used. If none is found, every
            // component is flagged as not in the current paradigm.
            ComponentStructuredListApp componentStructuredListApp = allComponentStructuredListApp.stream().filter(item -> code.equals(item.getParadigm())).findFirst().orElse(null);
            handleComponentsIsInParadigm(components, componentStructuredListApp);
        } else {
            handleComponentsInParadigm(components, allComponentStructuredListApp, paradigmNameMap);
        }
        // Totals come from `count` and the page size. For example, a count of 23 with `pageSize`
        // 10 reports 3 pages.
        Page<ParadigmComponentVo> page = new PageImpl<>(new ArrayList<>(), pageable, count);
        Pagination pagination = Pagination.builder()
                .curPageNum(pageNum)
                .totalPageNum(page.getTotalPages())
                .limit(pageSize)
                .total(page.getTotalElements())
                .data(components)
                .build();
        return pagination;
    }

    /**
     * For every component list and every component, finds the component's entry by code in that
     * list. On a match, one `ParadigmVo` is appended, carrying the list's paradigm code, the name
     * from the map (null if the code is not in the map), and that entry's added-by and added-date.
     * A component found in three lists ends up with three entries. The work grows with lists ×
     * components × entries per list.
     */
    private void handleComponentsInParadigm(List<ParadigmComponentVo> components,
                                            List<ComponentStructuredListApp> allComponentStructuredListApp,
                                            Map<String, String> paradigmNameMap) {
        for (ComponentStructuredListApp componentStructuredListApp : allComponentStructuredListApp) {
            List<StructuredComponent> components1 = componentStructuredListApp.getComponents();
            for (ParadigmComponentVo component : components) {
                String code = component.getCode();
                StructuredComponent structuredComponent =
                        components1.stream().filter(item -> code.equals(item.getCode())).findFirst().orElse(null);
                if (structuredComponent != null) {
                    List<ParadigmVo> paradigm = component.getParadigm();
                    // An existing paradigm list on the component is appended to; a new list is
                    // created only when none exists yet.
                    if (CollectionUtil.isEmpty(paradigm)) {
                        paradigm = new ArrayList<>();
                    }
                    ParadigmVo paradigmVo = new ParadigmVo();
                    paradigmVo.setCode(componentStructuredListApp.getParadigm());
                    paradigmVo.setName(paradigmNameMap.get(componentStructuredListApp.getParadigm()));
                    paradigmVo.setAddBy(structuredComponent.get_addBy());
                    paradigmVo.setAddDate(structuredComponent.get_addDate());
                    paradigm.add(paradigmVo);
                    component.setParadigm(paradigm);
                }
            }
        }
    }

    /**
     * Sets the current-paradigm flag on each component, true exactly when its code appears in the
     * given list. A null list marks every component false.
     */
    private void handleComponentsIsInParadigm(List<ParadigmComponentVo> components,
                                              ComponentStructuredListApp componentStructuredListApp) {
        List<StructuredComponent> components1 = componentStructuredListApp == null ? new ArrayList<>() : componentStructuredListApp.getComponents();
        Set<String> collect = components1.stream().map(item -> item.getCode()).collect(Collectors.toSet());
        components.forEach(component -> {
            if (collect.contains(component.getCode())) {
                component.setIsInCurparadigm(true);
            } else {
                component.setIsInCurparadigm(false);
            }
        });
    }

    /**
     * Empty page that reports total 0 and 1 total page.
     */
    private Pagination empty(Integer pageSize, Integer pageNum) {
        Pagination pagination = Pagination.builder()
                .curPageNum(pageNum)
                .totalPageNum(1)
                .limit(pageSize)
                .total(0L)
                .data(new ArrayList<>())
                .build();
        return pagination;
    }

    /**
     * Adds the same membership criterion on `key` to both the paged query and the count query, so
     * that the total matches the data. `in` over an empty set matches nothing, and `nin` over an
     * empty set matches everything.
     */
    private void handleIsInParadigmCondition(Boolean isInParadigm, Query query, Query queryCount, String key,
                                             Set<String> allInParadigmCodes) {
        if (isInParadigm != null && isInParadigm) {
            queryCount.addCriteria(Criteria.where(key).in(allInParadigmCodes));
            query.addCriteria(Criteria.where(key).in(allInParadigmCodes));
        }
        if (isInParadigm != null && !isInParadigm) {
            queryCount.addCriteria(Criteria.where(key).nin(allInParadigmCodes));
            query.addCriteria(Criteria.where(key).nin(allInParadigmCodes));
        }
    }

    /**
     * Merges the requested components into the app's `BaseFunction` list for the paradigm,
     * creating that list if it does not exist. Codes already stored are skipped. `existCodes` is
     * not updated inside the loop, so a code repeated within one request is appended once per
     * occurrence.
     */
    @Override
    public void addComponents(ComponentStructuredListApp componentStructuredListApp) {
        List<StructuredComponent> addComponents = componentStructuredListApp.getComponents();
        if (CollectionUtil.isEmpty(addComponents)) {
            return;
        }
        // A current user is required, because every added entry is stamped with that user's name.
        UserPO currentUser = UserHelper.getCurrentUser();
        String name = currentUser.getName();
        String paradigm = componentStructuredListApp.getParadigm();
        String application = componentStructuredListApp.getApplication();
        Query query = new Query();
        // The list is looked up by `appCode`, using the request's `application` value. The list
        // created below sets both fields to that value, so later calls find it again.
        query.addCriteria(Criteria.where("paradigm").is(paradigm).and("type").is(ComponentStructuredListType.BaseFunction).and("appCode").is(application));
        ComponentStructuredListApp componentStructuredListAppDb =
                mongoUserRepositoryDecorator.findOne(query, ComponentStructuredListApp.class);
        if (componentStructuredListAppDb == null) {
            componentStructuredListAppDb = new ComponentStructuredListApp();
            componentStructuredListAppDb.setAppCode(application);
            componentStructuredListAppDb.setApplication(application);
            componentStructuredListAppDb.setType(ComponentStructuredListType.BaseFunction);
            componentStructuredListAppDb.setParadigm(paradigm);
            componentStructuredListAppDb.setVersion("1.0");
            componentStructuredListAppDb.setStructureVersion("1.0");
            componentStructuredListAppDb.setComponents(new ArrayList<>());
        }
        List<StructuredComponent> components = componentStructuredListAppDb.getComponents();
        List<String> existCodes = components.stream().map(component -> component.getCode()).collect(Collectors.toList());
        for (StructuredComponent component : addComponents) {
            String code = component.getCode();
            if (existCodes.contains(code)) {
                continue;
            }
            // The incoming component objects themselves are stamped with the second stored method
            // label, the current date and enabled status, and are then stored.
            component.set_addBy(name);
            component.set_addMethodd("\u624b\u52a8");
            component.set_addDate(new Date());
            component.setDisabled(false);
            components.add(component);
        }
        componentStructuredListAppDb.setComponents(components);
        mongoUserRepositoryDecorator.save(componentStructuredListAppDb);
    }

    /**
     * Removes the requested codes from the app's `BaseFunction` list for the paradigm. An empty
     * request, a missing list or an empty list changes nothing. A failing deletion check throws
     * before any change is made.
     */
    @Override
    public void deleteComponents(ComponentStructuredListApp componentStructuredListApp) throws DWBusinessException {
        List<StructuredComponent> delComponents = componentStructuredListApp.getComponents();
        if (CollectionUtil.isEmpty(delComponents)) {
            return;
        }
        this.checkCanDelete(componentStructuredListApp);
        List<String> delCodes = delComponents.stream().map(delComponent -> delComponent.getCode()).collect(Collectors.toList());
        UserPO currentUser = UserHelper.getCurrentUser();
        currentUser.getName();
        String paradigm = componentStructuredListApp.getParadigm();
        String application = componentStructuredListApp.getApplication();
        Query query = new Query();
        query.addCriteria(Criteria.where("paradigm").is(paradigm).and("type").is(ComponentStructuredListType.BaseFunction).and("appCode").is(application));
        ComponentStructuredListApp componentStructuredListAppDb =
                mongoUserRepositoryDecorator.findOne(query, ComponentStructuredListApp.class);
        if (componentStructuredListAppDb == null || CollectionUtil.isEmpty(componentStructuredListAppDb.getComponents())) {
            return;
        }
        List<StructuredComponent> components = componentStructuredListAppDb.getComponents();
        // Codes in the request that are not stored are ignored. The filtered list is saved in
        // full.
        components =
                components.stream().filter(component -> !delCodes.contains(component.getCode())).collect(Collectors.toList());
        componentStructuredListAppDb.setComponents(components);
        mongoUserRepositoryDecorator.save(componentStructuredListAppDb);
    }

    /**
     * Blocks deletion of base-data-entry components that mechanism capacities in the same
     * application still link to. Only request entries typed "BaseDataEntry" are checked, using the
     * type sent in the request rather than the stored type. If such links exist, the error names
     * the linked activities and, for each capacity, its mechanism and capacity names.
     */
    private void checkCanDelete(ComponentStructuredListApp componentStructuredListApp) throws DWBusinessException {
        List<String> delCodes = componentStructuredListApp.getComponents().stream()
                .filter(component -> "BaseDataEntry".equals(component.getType()))
                .map(StructuredComponent::getCode)
                .collect(Collectors.toList());
        List<MechanismCapacity> capacities = mongoUserRepositoryDecorator.find(Query.query(
                        Criteria.where("application").is(componentStructuredListApp.getApplication())),
                MechanismCapacity.class);
        if (CollectionUtil.isEmpty(capacities)) {
            return;
        }
        // A capacity is bound when any of its links points at one of the codes being deleted.
        // Capacities without links are ignored.
        List<MechanismCapacity> bindCapacites = capacities.stream()
                .filter(each -> each.getLinks() != null && each.getLinks().stream().anyMatch(link -> delCodes.contains(link.getCode())))
                .collect(Collectors.toList());
        if (!bindCapacites.isEmpty()) {
            Query query = new Query();
            query.addCriteria(Criteria.where("nameSpace").is(componentStructuredListApp.getApplication()).and("pattern").is(
                    "DATA_ENTRY").and("code").in(delCodes));
            List<Neo4jActivity> neo4jActivities = mongoUserRepositoryDecorator.find(query, Neo4jActivity.class);
            // Activity names are joined with the given prefix, separator and suffix. Two names
            // therefore appear as two wrapped items, and one name as a single wrapped item.
            String componentNames = neo4jActivities.stream().map(Neo4jActivity::getName)
                    .collect(Collectors.joining("\u3011,\u3010", "\u3010", "\u3011"));
            List<Mechanism> mechanisms = mongoUserRepositoryDecorator.find(Query.query(
                            Criteria.where("code").in(bindCapacites.stream()
                                    .map(BaseEntity::getCode)
                                    .collect(Collectors.toList()))
                                    .and("application").is(componentStructuredListApp.getApplication())),
                    Mechanism.class);
            // If mechanisms share a code, the first one's name is kept. A capacity whose mechanism
            // is not found gets an empty mechanism name in the message.
            Map<String, String> mechanismCodeToName = mechanisms.stream()
                    .collect(Collectors.toMap(Mechanism::getCode, Mechanism::getName, (a, b) -> a));
            String capacityNames = bindCapacites.stream()
                    .map(each -> (mechanismCodeToName.getOrDefault(each.getMechanismCode(), "")) + "\u673a\u5236-" + each.getName() +
                            "\u80fd\u529b")
                    .collect(Collectors.joining("\u3011,\u3010", "\u3010", "\u3011"));
            throw new DWBusinessException(String.format("%s\u7ec4\u4ef6\u5df2\u88ab%s\u6dfb\u52a0\u8df3\u8f6c\uff0c\u5982\u82e5\u76f4\u63a5\u79fb\u9664\u4f1a\u9020\u6210\u8fd0\u884c\u65f6\u7684\u8df3\u8f6c\u5931\u8d25\uff0c\u8bf7\u5148\u5220\u9664\u8be5\u673a\u5236\u4e2d\u7684\u6dfb\u52a0\u8df3\u8f6c",
                    componentNames, capacityNames));
        }
    }


    /**
     * Counts the entries of each of seven component types in the app's `BaseFunction` list for the
     * paradigm. All seven keys are always present, with 0 for absent types, and entries of other
     * types are not counted. Null is returned when no such list exists.
     */
    @Override
    public JSONObject componentsCount(String code, String appCode) {
        Query query = new Query();
        query.addCriteria(Criteria.where("paradigm").is(code).and("type").is(ComponentStructuredListType.BaseFunction).and("appCode").is(appCode));
        ComponentStructuredListApp componentStructuredListApp = mongoUserRepositoryDecorator.findOne(query, ComponentStructuredListApp.class);
        if (componentStructuredListApp == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        List<StructuredComponent> components = componentStructuredListApp.getComponents();
        long taskCount = components.stream().filter(component -> "Task".equals(component.getType())).count();
        long baseDataEntryCount =
                components.stream().filter(component -> "BaseDataEntry".equals(component.getType())).count();
        long projectCount = components.stream().filter(component -> "Project".equals(component.getType())).count();
        long monitorRuleCount = components.stream().filter(component -> "MonitorRule".equals(component.getType())).count();
        long mechanismVariableCount =
                components.stream().filter(component -> "MechanismVariable".equals(component.getType())).count();
        long reportCount = components.stream().filter(component -> "Report".equals(component.getType())).count();
        long serviceCompositionCount =
                components.stream().filter(component -> "ServiceComposition".equals(component.getType())).count();
        jsonObject.put("Task", taskCount);
        jsonObject.put("BaseDataEntry", baseDataEntryCount);
        jsonObject.put("Project", projectCount);
        jsonObject.put("MonitorRule", monitorRuleCount);
        jsonObject.put("MechanismVariable", mechanismVariableCount);
        jsonObject.put("Report", reportCount);
        jsonObject.put("ServiceComposition", serviceCompositionCount);
        return jsonObject;
    }

}
