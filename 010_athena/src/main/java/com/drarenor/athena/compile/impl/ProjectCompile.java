/*
 * Compiles "project" records from the cloned repository's "datamap" mongo data into JSON files,
 * and builds compile-detail entries that link each project to its tasks and data. doCompile skips
 * projects marked "single". It passes the rest through the Project bean to turn a legacy executor
 * map into personInCharge and to split out the sub-approve condition config. It then calls
 * executeCompile once per tenant or once in all. executeCompile writes the project file, maybe a
 * "task" application relation, and the split-out config as its own file. generateRelatedDetail
 * answers only monitorRule queries.
 */
package com.drarenor.athena.compile.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.compile.CompileCodeCache;
import com.drarenor.athena.compile.DesignerDataCompile;
import com.drarenor.athena.compile.ExtendFieldDataService;
import com.drarenor.athena.constant.SceneCodeEnum;
import com.drarenor.athena.constant.enumconstant.ExecutorTypeEnum;
import com.drarenor.athena.domain.compile.CompileDetail;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.task.Identity;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.UserDefinition;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.utils.ProcessConvertElementUtil;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.Order;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Order(140)
public class ProjectCompile extends AbstractDataCompile implements DesignerDataCompile {

    @Autowired
    private ExtendFieldDataService extendFieldDataService;

    @Autowired
    private CollectionPKMapper collectionPKMapper;

    @Autowired
    private TaskCompile taskCompile;

    @Autowired
    private DataCompile dataCompile;

    /**
     * Metadata row for "project", loaded in init; only its primary-key field name is used, by the
     * detail-list methods, while the files always go to the fixed "datamap" database.
     */
    private CollectionPKPO collectionPK;

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    private MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    @Autowired
    private ProcessConvertElementUtil processConvertElementUtil;

    @Autowired
    @Qualifier("mongoPrimaryRepositoryDecorator")
    private MongoUserRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @PostConstruct
    public void init() {
        this.collectionPK = collectionPKMapper.selectOne(new QueryWrapper<CollectionPKPO>().eq("collection", "project"));
    }


    @Override
    public void doCompile(CompileDto compileDto) {
        String gitFilePath = compileDto.getGitClonePath();

        String applicationCode = compileDto.getApplication();

        //解析MONGO业务编译资料经由GIT存储的文件信息或存在的schema与数据
        List<JSONObject> jsonObjectList = super.parseMongoData(gitFilePath,
                applicationCode, "mongo", "datamap", "project");
        for(JSONObject jsonObject: jsonObjectList){
            // 当项目是单条下发，跳过处理
            String projectFrom = jsonObject.getString("projectFrom");
            // A projectFrom of "single" means no file, relation or config output for that record;
            // a blank or any other value is compiled.
            if (StringUtils.isNotBlank(projectFrom) && projectFrom.equals("single")) {
                continue;
            }

            // Passing through the Project bean lets the request's EOC info and ADP tenant list,
            // and the executor conversion below, be set with typed setters before the bean is
            // turned back into JSON.
            Project project = JSONUtil.toBean(JSONUtil.toJsonStr(jsonObject), Project.class);

            project.setEocInfo(compileDto.getEocInfo());
            project.setAdpTenantList(compileDto.getAdpTenantList());

            // 执行者相关字段兼容修改（向前兼容）
            Map<String, Object> executor = project.getExecutor();
            // A null or empty executor map leaves personInCharge as parsed; otherwise
            // personInCharge is rebuilt as a single-choice, one-identity definition and executor
            // is set to null.
            if (org.apache.commons.collections4.MapUtils.isNotEmpty(executor)) {
                String type = (String) executor.get("type");
                String source = (String) executor.get("source");
                String value = null;
                // For the DEFAULT type, or a source other than variable or personnel, value stays
                // null and the performer falls back to "$(personInCharge)".
                if (!ExecutorTypeEnum.DEFAULT.getCode().equals(type)) {
                    if ("variable".equals(source)) {
                        List<Map<String, String>> variables = (List<Map<String, String>>) executor.get("variable");
                        // Only the first entry is read, so the list must hold at least one map;
                        // [{variableCode: "v1"}] gives performer value "v1".
                        value = variables.get(0).get("variableCode");
                    } else if ("personnel".equals(source)) {
                        List<Map<String, String>> personnel = (List<Map<String, String>>) executor.get("personnel");
                        // The first person's userId wins and dutyCode is the fallback: {userId:
                        // null, dutyCode: "D1"} gives "D1", {userId: "u1", dutyCode: "D1"} gives
                        // "u1".
                        value = null != personnel.get(0).get("userId") ?
                                personnel.get(0).get("userId") : personnel.get(0).get("dutyCode");
                    }
                }

                UserDefinition userDefinition = new UserDefinition();
                userDefinition.setChoosePolicy("single");
                Identity identity = new Identity();
                // performerType is the executor type mapped through ExecutorTypeEnum, set even
                // when value is null.
                identity.setPerformerType(ExecutorTypeEnum.getMappingCode(type));
                identity.setIsBusiness(false);
                identity.setPerformerValue(null == value ? "$(personInCharge)" : value);
                userDefinition.setIdentities(Collections.singletonList(identity));
                project.setPersonInCharge(userDefinition);

                // 清理【执行者】字段
                project.setExecutor(null);
            }

            // 若启用【子审核决策】则将【子审核决策】配置从project主文件独立出来
            jsonObject = JSONObject.parseObject(JSONUtil.toJsonStr(project));
            // From here jsonObject reflects the bean, including the changes above; when
            // supportConditionAssign is true, config gets the flag (and is created if missing) and
            // the drop-down config is attached for executeCompile to split off.
            if (BooleanUtils.isTrue(project.getSupportConditionAssign())) {
                // 将【子审核决策】配置标记到启用 supportConditionAssign 标记中
                JSONObject config = jsonObject.getJSONObject("config");
                if (Objects.isNull(config)) {
                    config = new JSONObject();
                }
                config.put("supportConditionAssign", true);
                jsonObject.put("config", config);
                // 将【子审核决策】配置数据落地为 subApproveConditionDropDown
                JSONObject conditionDropDown = new JSONObject();
                // The drop-down document uses the project's application as both athena_namespace
                // and application, the project code as its code (which later names its file), a
                // fixed "SYSTEM" tenant and version "1.0".
                conditionDropDown.put("athena_namespace", project.getApplication());
                conditionDropDown.put("code", project.getCode());
                conditionDropDown.put("application", project.getApplication());
                conditionDropDown.put("fieldOpenWindowMap", processConvertElementUtil.convertToFieldOpenWindowMap(project.getSubApproveConditionDropDownConfig(), false));
                conditionDropDown.put("tenantId", "SYSTEM");
                conditionDropDown.put("fieldMappings", processConvertElementUtil.convertToFieldMapping(project.getSubApproveConditionDropDownConfig(), false));
                conditionDropDown.put("version", "1.0");
                jsonObject.put("subApproveConditionDropDown", conditionDropDown);
            }

            List<String> tenantIds = this.getTenantIdList(jsonObject);
            if (!tenantIds.isEmpty()) {
                // 若存在租户创建文件时需带入个案信息；文件名改为{code}_{tenantId}
                boolean relationPending = true;
                // relationPending is true only for the first tenant, so with tenants t1, t2 and t3
                // only the "code_t1" call may write a relation; the no-tenant branch always asks
                // for it through the three-argument overload.
                for (String tenantId : tenantIds) {
                    // The object passed in is the one the previous tenant's executeCompile worked
                    // on, and that call has already removed its subApproveConditionDropDown key.
                    jsonObject = super.pushIndividualCaseInfo(jsonObject, tenantId);
                    this.executeCompile(compileDto, jsonObject, String.format("%s_%s", jsonObject.getString("code"), tenantId), relationPending);
                    relationPending = false;
                }
            } else {
                this.executeCompile(compileDto, jsonObject, jsonObject.getString("code"));
            }
        }
    }

    /**
     * Overload for the single-file path; it always asks for the application-relation check.
     */
    private void executeCompile(CompileDto compileDto, JSONObject jsonObject, String fileName) {
        this.executeCompile(compileDto, jsonObject, fileName, true);
    }

    private void executeCompile(CompileDto compileDto, JSONObject jsonObject, String fileName, boolean writeRelation) {
        String gitFilePath = compileDto.getGitClonePath();

        String applicationCode = compileDto.getApplication();

        String branch = compileDto.getBranch();

        String compiledFilePath = gitFilePath + File.separator + "compiled";

        // 子审核决策配置需要独立写入
        JSONObject subApproveConditionDropDown = jsonObject.getJSONObject("subApproveConditionDropDown");
        // The key is removed from the caller's object itself, not from a copy, so the project file
        // below omits the drop-down config; the detached object is written on its own at the end.
        if (Objects.nonNull(subApproveConditionDropDown)) {
            jsonObject.remove("subApproveConditionDropDown");
        }

        Object composeData = extendFieldDataService.combineWithExtendFieldData(
                jsonObject.getString("code"), null,
                SceneCodeEnum.DATAMAPPROJECT.getValue(), jsonObject, applicationCode, gitFilePath, branch);

        // Project files always go to the "datamap" database under the caller's file name, not the
        // database in the metadata row.
        super.writeJSON(composeData, compiledFilePath, applicationCode,
                "mongo", "datamap", "project", fileName);

        // A "task" application relation is written only when requested and the multi-version
        // store holds none for this project code.
        long count = mongoMultiVersionsRepositoryDecorator.count(Query.
                query(Criteria.where("code").is(jsonObject.getString("code"))
                        .and("type").is("task")), ApplicationRelation.class);

        // The count query runs on every call, but a relation is written only when writeRelation is
        // true and no stored relation exists, so a later tenant or an earlier relation skips it.
        if (writeRelation && 0L == count) {
            // The application's display name comes from the primary store's "application"
            // collection; if no document matches, appName stays null.
            JSONObject application = mongoPrimaryRepositoryDecorator.findOne(Query.
                    query(Criteria.where("code").is(applicationCode)), "application", JSONObject.class);

            ApplicationRelation applicationRelation = ApplicationRelation.builder()
                    .appCode(applicationCode)
                    .appName(application == null ? null : application.getString("name"))
                    .code(jsonObject.getString("code"))
                    .name(jsonObject.getString("name"))
                    .type("task")
                    .build();

            applicationRelation.setEocInfo(compileDto.getEocInfo());

            // Each relation file gets a new random UUID as its name rather than one derived from
            // the project code.
            super.writeJSON(applicationRelation, compiledFilePath, applicationCode,
                    "mongo", "knowledgegraphSystem", "applicationRelation", IdUtil.fastSimpleUUID());
        }

        // 写入独立子审批决策配置档案
        if (Objects.nonNull(subApproveConditionDropDown)) {
            // Named by the drop-down's code, which is the project code, so any tenant call that
            // still carries the config writes to this same file name.
            super.writeJSON(subApproveConditionDropDown, compiledFilePath, applicationCode,
                    "mongo", "knowledgegraphSystem", "subApproveConditionDropDown", subApproveConditionDropDown.getString("code"));
        }
    }

    @Override
    public List<CompileDetail> generateCompileDetailList(CompileDto compileDto){
        String gitFilePath = compileDto.getGitClonePath();

        String applicationCode = compileDto.getApplication();

        // The raw project data is parsed again, so details reflect the stored files, not the
        // executor or config conversions done in doCompile.
        List<JSONObject> projectList = super.parseMongoData(gitFilePath,
                applicationCode, "mongo", "datamap", "project");

        List<CompileDetail> result = new ArrayList<>();

        for(JSONObject project: projectList){
            List<CompileDetail> relation = new ArrayList<>();

            // The key value is read from the field named by the metadata row, which init must have
            // loaded.
            String code = project.getString(collectionPK.getPrimaryKey());

            JSONArray mainLineTasks = project.getJSONArray("mainLineTasks");
            if(CollUtil.isNotEmpty(mainLineTasks)) {
                // The whole mainLineTasks array is passed as the relation id, with compile type
                // "project".
                List<CompileDetail> relationTasks = taskCompile.generateRelatedDetail(compileDto, "project", mainLineTasks);
                relation.addAll(relationTasks);
            }

            JSONObject init = project.getJSONObject("init");
            List<String> dataCodeList = new ArrayList<>();
            // Start and end data codes are both collected; an init or end object without dataCode
            // adds a null entry.
            if (init != null)  dataCodeList.add(init.getString("dataCode"));

            JSONObject end = project.getJSONObject("end");
            if (end != null)  dataCodeList.add(end.getString("dataCode"));

            if(CollUtil.isNotEmpty(dataCodeList)) {
                List<CompileDetail> relationData = dataCompile.generateRelatedDetail(compileDto, "project", dataCodeList);
                relation.addAll(relationData);
            }

            CompileDetail compileDetail = new CompileDetail();
            // Each project gets one detail with a fresh random code; relation holds the task and
            // data details found above and may be empty.
            compileDetail.setCompileCode(CompileCodeCache.get())
                    .setCode(IdUtil.fastSimpleUUID())
                    .setType("project")
                    .setPk(collectionPK.getPrimaryKey())
                    .setPkValue(code)
                    .setName(project.getString("name"))
                    .setRelation(relation);

            result.add(compileDetail);
        }
        return result;
    }

    @Override
    public List<CompileDetail> generateRelatedDetail(CompileDto compileDto, String compileType, Object relationId) {
        String gitFilePath = compileDto.getGitClonePath();
        String applicationCode = compileDto.getApplication();
        List<JSONObject> projectList = super.parseMongoData(gitFilePath,
                applicationCode, "mongo", "datamap", "project");

        List<CompileDetail> result = new ArrayList<>();

        // Only monitorRule lookups produce a detail; any other compile type returns an empty list,
        // though the project data is still parsed.
        if("monitorRule".equals(compileType)){
            // String.equals matches only when relationId is a String with the same text: key value
            // "PRJ1" matches "PRJ1" but no non-String id. If several projects share the value,
            // findAny returns only one.
            JSONObject jsonObject = projectList.stream().filter(project ->
                            project.getString(collectionPK.getPrimaryKey()).equals(relationId))
                    .findAny().orElse(null);

            if(jsonObject != null) {
                CompileDetail compileDetail = new CompileDetail();
                compileDetail.setCompileCode(CompileCodeCache.get())
                        .setCode(IdUtil.fastSimpleUUID())
                        .setType("project")
                        .setPk(collectionPK.getPrimaryKey())
                        .setPkValue(jsonObject.getString(collectionPK.getPrimaryKey()))
                        .setName(jsonObject.getString("name"));
                result.add(compileDetail);
            }

        }
        return result;
    }

}
