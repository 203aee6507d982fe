/*
 * Writes one parameter definition into MongoDB, and the target depends on the parameter's scene
 * category. An APPLICATION parameter becomes a variableDefinition document, plus an
 * applicationRelation document unless it is a PERIOD parameter. An APP_LIST parameter becomes a
 * manifest entry on its Application, and a FROMAPI parameter becomes a paramApi entry on it. Both
 * the save and the delete path first flatten the parameter's config items through
 * composeParamData. That call reaches handleEachParam, which uses getCorrCatg, getCorrTableCatg,
 * needCombine and handleDisplaytypeData; table frames recurse, and API parameter definitions
 * re-enter handleEachParam for each referenced parameter. Every write also queues a CommitWrapper
 * in CommitLocal and an OperationRecordWrapper in RecordCommitLocal, within methods marked
 * @Transactional, @GitLabCommit and @OperationRecordCommit.
 */
package com.drarenor.athena.service.application.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ServiceException;
import com.drarenor.athena.constant.TableTypeConstant;
import com.drarenor.athena.dto.application.ApplicationParamConfigDto;
import com.drarenor.athena.dto.application.FieldDescriptionDto;
import com.drarenor.athena.dto.application.ParamApi;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.application.VariableDefinition;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.base.impl.BaseServiceImpl;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Spring service with no state of its own beyond the two repository decorators; every method works
 * only from its arguments and the database.
 */
@Slf4j
@Service
public class AppParamInteractiveServiceImpl extends BaseServiceImpl {

    /**
     * Used for applicationRelation, variableDefinition and applicationParam documents: lookups,
     * inserts, saves and deletes.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Used only for Application documents, which are found by their "code" field.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * Upserts the parameter into the collection chosen by sceneCatg. A scene category other than
     * APPLICATION, APP_LIST or FROMAPI still flattens the data and looks up the application, but
     * writes nothing.
     */
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public void saveParamToDatabase(ApplicationParam appParam) throws Exception {

        // Only parameters whose type is null are persisted; any non-null type returns before any
        // query or write.
        if(appParam.getType() != null){
            return;
        }


        // The flattened map is built once, before branching, and each scene branch converts it by
        // JSON round-trip into its own target class.
        Map<String, Object> paramData = composeParamData(appParam);


        Query applicationQuery = new Query();
        applicationQuery.addCriteria(Criteria.where("code").is(appParam.getAppCode()));
        // The application is read here only to take its name for the relation record.
        Application appInfo = this.mongoPrimaryRepositoryDecorator.findOne(applicationQuery, Application.class);
        String appName = appInfo.getName();

        // The APPLICATION scene maintains both the relation entry and the variable definition.
        if("APPLICATION".equals(appParam.getSceneCatg())){
            // PERIOD parameters get no relation entry, but they still fall through to the
            // variable-definition upsert below.
            if(!"PERIOD".equals(appParam.getParamCatg())){
                // 更新or保存 applicationRelationData
                ApplicationRelation appRelaData = new ApplicationRelation();
                appRelaData.setAppCode(appParam.getAppCode());
                appRelaData.setAppName(appName);
                appRelaData.setType("variable");
                appRelaData.setCode(appParam.getParamCode());
                appRelaData.setName(appParam.getParamName());

                /**
                *   collection:applicationRelation
                */
                // 保存到Mongodb    [ 判断是否已经存在  存在直接修改，否则添加 ]
                Query queryAppRela = new Query();
                // Relation identity is appCode + type "variable" + paramCode; the delete path uses
                // the same criteria, so the two must stay in step.
                queryAppRela.addCriteria(Criteria.where("appCode").is(appParam.getAppCode()).and("type").is("variable").and("code").is(appParam.getParamCode()));
                ApplicationRelation variable = mongoMultiVersionsRepositoryDecorator.findOne(queryAppRela, ApplicationRelation.class);
                // Insert when no relation exists, otherwise overwrite the found one; the queued
                // action (CREATE or UPDATE) follows the same choice.
                if(ObjectUtils.isEmpty(variable)){
                    ApplicationRelation arGit = this.mongoMultiVersionsRepositoryDecorator.insert(appRelaData);
                    // The saved entity, not the built one, is queued, so the commit carries
                    // whatever the repository returns (for example an assigned objectId).
                    CommitLocal.add(new CommitWrapper(arGit, arGit.getAppCode(), "applicationRelation", DBType.MONGO, ActionType.CREATE));
                    // The JSON round-trip turns the entity into a generic JSON object snapshot for
                    // the operation record.
                    RecordCommitLocal.add(new OperationRecordWrapper(arGit.getAppCode(),"applicationRelation",JSON.parseObject(JSON.toJSONString(arGit)),"create"));

                }else{
                    // Copying objectId makes save replace the existing document instead of adding
                    // a second one; createBy and createDate are copied so the original creation
                    // data survives the overwrite.
                    appRelaData.setObjectId(variable.getObjectId());
                    appRelaData.setCreateBy(variable.getCreateBy());
                    appRelaData.setCreateDate(variable.getCreateDate());
                    ApplicationRelation arGit = this.mongoMultiVersionsRepositoryDecorator.save(appRelaData);
                    CommitLocal.add(new CommitWrapper(arGit, arGit.getAppCode(), "applicationRelation", DBType.MONGO,  ActionType.UPDATE));
                    RecordCommitLocal.add(new OperationRecordWrapper(arGit.getAppCode(),"applicationRelation",JSON.parseObject(JSON.toJSONString(arGit)),"update"));

                }
            }
            // variable
            paramData.put("code", paramData.get("key"));
            // The "key" entry in the flattened map comes from a config item whose code is "key";
            // it was copied into "code" just above so that the round-trip fills
            // VariableDefinition.code.
            VariableDefinition vd = JSON.parseObject(JSON.toJSONString(paramData), VariableDefinition.class);
            // The application code is set after conversion because the flattened map carries no
            // application field.
            vd.setApplication(appParam.getAppCode());

            Query variableQuery = new Query();
            // The variable definition is matched by code alone, across all applications, and the
            // delete path matches the same way.
            variableQuery.addCriteria(Criteria.where("code").is(vd.getCode()));
            VariableDefinition vaDef = this.mongoMultiVersionsRepositoryDecorator.findOne(variableQuery, VariableDefinition.class);
            if(ObjectUtils.isEmpty(vaDef)){
                VariableDefinition vdGit = this.mongoMultiVersionsRepositoryDecorator.insert(vd);
                CommitLocal.add(new CommitWrapper(vdGit, appParam.getAppCode(), "variableDefinition", DBType.MONGO, ActionType.CREATE));
                RecordCommitLocal.add(new OperationRecordWrapper(appParam.getAppCode(),"variableDefinition",JSON.parseObject(JSON.toJSONString(vdGit)),"create"));
            }else {
                // As with the relation, keeping objectId, createBy and createDate turns save into
                // an in-place update.
                vd.setObjectId(vaDef.getObjectId());
                vd.setCreateBy(vaDef.getCreateBy());
                vd.setCreateDate(vaDef.getCreateDate());
                VariableDefinition  vdGit= this.mongoMultiVersionsRepositoryDecorator.save(vd);
                CommitLocal.add(new CommitWrapper(vdGit, appParam.getAppCode(), "variableDefinition", DBType.MONGO, ActionType.UPDATE));
                RecordCommitLocal.add(new OperationRecordWrapper(appParam.getAppCode(),"variableDefinition",JSON.parseObject(JSON.toJSONString(vdGit)),"update"));
            }
        }else if("APP_LIST".equals(appParam.getSceneCatg())){
            // 分别对实体联系（manifest） 和  服务联动（paramApi）变化
            FieldDescriptionDto fdd = JSON.parseObject(JSON.toJSONString(paramData), FieldDescriptionDto.class);
            // collection:application 更新  manifest
            Application app = this.mongoPrimaryRepositoryDecorator.findOne(applicationQuery, Application.class);
            // Unlike the earlier name lookup, this branch rejects a missing application with a
            // BusinessException.
            if(ObjectUtils.isEmpty(app)){
                throw new BusinessException("The application information is incorrect, please check!");
            }
            // A null manifest is treated as empty, so the first parameter starts a new list.
            List<FieldDescriptionDto> manifest = app.getManifest()!= null? app.getManifest():new ArrayList<FieldDescriptionDto>();
            List<String> paramCode = new ArrayList<String>();
            // Entries are identified by their key, which is compared against paramCode.
            manifest.forEach(r->{paramCode.add(r.getKey());});

            // 判断是修改还是添加
            if(paramCode.contains(appParam.getParamCode())){
                // Replacement removes every entry with the same key and appends the new one, so
                // the updated entry moves to the end of the list and duplicate keys collapse into
                // one.
                List<FieldDescriptionDto> manifestNew = manifest.stream().filter((s) -> !(s.getKey().equals(appParam.getParamCode()))).collect(Collectors.toList());
                manifestNew.add(fdd);
                app.setManifest(manifestNew);
            }else{
                // A new key is appended to the existing list, which is then set back on the
                // application.
                manifest.add(fdd);
                app.setManifest(manifest);
            }

            /**
             *   git-commit
             * */
            Application appGit = this.mongoPrimaryRepositoryDecorator.save(app);
            // The whole Application document is saved, so the commit records an UPDATE of the
            // application, never a create.
            CommitLocal.add(new CommitWrapper(appGit, appParam.getAppCode(), "application", DBType.MONGO, ActionType.UPDATE));
            RecordCommitLocal.add(new OperationRecordWrapper(appParam.getAppCode(),"application",JSON.parseObject(JSON.toJSONString(appGit)),"update"));


        }else if("FROMAPI".equals(appParam.getSceneCatg())){
            // collection:application 更新  paramApi

            ParamApi pa = JSON.parseObject(JSON.toJSONString(paramData), ParamApi.class);
            // Same missing-application guard as the APP_LIST branch.
            Application app = this.mongoPrimaryRepositoryDecorator.findOne(applicationQuery, Application.class);
            if(ObjectUtils.isEmpty(app)){
                throw new BusinessException("The application information is incorrect, please check!");
            }
            // A null paramApi list is treated as empty.
            List<ParamApi> paramApi = app.getParamApi()!= null? app.getParamApi():new ArrayList<ParamApi>();
            List<String> queryApiUpdateApi = new ArrayList<String>();
            // An API entry's identity is queryApi + "_" + updateApi; for example queryApi "q1" and
            // updateApi "u1" give "q1_u1", and paramCode must equal that string for the entry to
            // be replaced. A null part becomes the text "null".
            paramApi.forEach(r->{queryApiUpdateApi.add(r.getQueryApi() + "_" + r.getUpdateApi());});

            // 判断是修改还是添加
            //看看[queryApiUpdateApi]是否包含了[appParam]的paramCode
            //如果包含了，就删除[paramApi]中包含的[queryApiUpdateApi]与[appParam]的paramCode相同的元素[pa],否则直接添加
            if(queryApiUpdateApi.contains(appParam.getParamCode())){
                // Every entry whose composite key matches is dropped and the new entry is
                // appended, mirroring the manifest update.
                List<ParamApi> paramApiNew = paramApi.stream().filter((s) -> !((s.getQueryApi() + "_" + s.getUpdateApi()).equals(appParam.getParamCode()))).collect(Collectors.toList());
                paramApiNew.add(pa);
                app.setParamApi(paramApiNew);
            }else{
                paramApi.add(pa);
                app.setParamApi(paramApi);
            }

            /**
             *   git-commit
             * */
            Application appGit = this.mongoPrimaryRepositoryDecorator.save(app);
            // As with the manifest, the change is recorded as an UPDATE of the whole Application.
            CommitLocal.add(new CommitWrapper(appGit, appParam.getAppCode(), "application", DBType.MONGO, ActionType.UPDATE));
            RecordCommitLocal.add(new OperationRecordWrapper(appParam.getAppCode(),"application",JSON.parseObject(JSON.toJSONString(appGit)),"update"));

        }
    }

    /**
     * Reverses saveParamToDatabase for the same three scene categories, using the same match keys.
     */
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public void deleteParamFromDatabase(ApplicationParam appParam)throws Exception{
        // Same guard as the save path: parameters with a non-null type are ignored.
        if(appParam.getType() != null){
            return;
        }

        // Any exception raised inside, including the BusinessException for a missing application,
        // is replaced by a ServiceException with code -1 and a fixed message.
        try{
            if("APPLICATION".equals(appParam.getSceneCatg())){
                // delete variableDefinition
                Query queryVaDef = new Query();
                queryVaDef.addCriteria(Criteria.where("code").is(appParam.getParamCode()));
                // The document is read before it is deleted so that a snapshot exists for the
                // commit and the operation record.
                VariableDefinition vdGit = this.mongoMultiVersionsRepositoryDecorator.findOne(queryVaDef, VariableDefinition.class);
                // The delete matches on code alone, so every variable definition with that code is
                // removed, whatever its application.
                this.mongoMultiVersionsRepositoryDecorator.delete(queryVaDef,VariableDefinition.class);

                // Nothing is queued when no definition was found.
                if(vdGit!=null){
                    CommitLocal.add(new CommitWrapper(vdGit, vdGit.getApplication(), "variableDefinition", DBType.MONGO, ActionType.DELETE));
                    RecordCommitLocal.add(new OperationRecordWrapper(vdGit.getApplication(),"variableDefinition",JSON.parseObject(JSON.toJSONString(vdGit)),"delete"));
                }
                // delete applicationRelation
                Query queryAppRela = new Query();
                // Uses the same relation criteria as the save path.
                queryAppRela.addCriteria(Criteria.where("appCode").is(appParam.getAppCode()).and("type").is("variable").and("code").is(appParam.getParamCode()));
                ApplicationRelation arGit = this.mongoMultiVersionsRepositoryDecorator.findOne(queryAppRela, ApplicationRelation.class);
                this.mongoMultiVersionsRepositoryDecorator.delete(queryAppRela,ApplicationRelation.class);
                // As above, the DELETE entries are queued only when a relation existed.
                if(arGit!=null){
                    CommitLocal.add(new CommitWrapper(arGit, arGit.getAppCode(), "applicationRelation", DBType.MONGO, ActionType.DELETE));
                    RecordCommitLocal.add(new OperationRecordWrapper(arGit.getAppCode(),"applicationRelation",JSON.parseObject(JSON.toJSONString(arGit)),"delete"));

                };

            }else if("APP_LIST".equals(appParam.getSceneCatg())){
                // delete manifest
                Query query = new Query();
                query.addCriteria(Criteria.where("code").is(appParam.getAppCode()));
                // The manifest lives inside the Application document, so removing an entry means
                // rewriting the application.
                Application app = this.mongoPrimaryRepositoryDecorator.findOne(query, Application.class);
                if(ObjectUtils.isEmpty(app)){
                    throw new BusinessException("The application information is incorrect, please check!");
                }
                List<FieldDescriptionDto> manifest = app.getManifest()!= null? app.getManifest():new ArrayList<FieldDescriptionDto>();
                // Removes every manifest entry whose key equals paramCode; if no key matches, the
                // list is saved unchanged.
                List<FieldDescriptionDto> manifestNew = manifest.stream().filter((s) -> !(s.getKey().equals(appParam.getParamCode()))).collect(Collectors.toList());

                // An empty result is stored as a null manifest, not an empty list.
                if(CollectionUtils.isEmpty(manifestNew)){
                    app.setManifest(null);
                }else{
                    app.setManifest(manifestNew);
                }

                // The deletion is committed as an UPDATE of the application document.
                Application appGit = this.mongoPrimaryRepositoryDecorator.save(app);
                CommitLocal.add(new CommitWrapper(appGit, appParam.getAppCode(), "application", DBType.MONGO, ActionType.UPDATE));
                RecordCommitLocal.add(new OperationRecordWrapper(appParam.getAppCode(),"application",JSON.parseObject(JSON.toJSONString(appGit)),"update"));

            }else if("FROMAPI".equals(appParam.getSceneCatg())){
                // delete paramApi
                Query query = new Query();
                query.addCriteria(Criteria.where("code").is(appParam.getAppCode()));
                Application app = this.mongoPrimaryRepositoryDecorator.findOne(query, Application.class);
                if(ObjectUtils.isEmpty(app)){
                    throw new BusinessException("The application information is incorrect, please check!");
                }
                List<ParamApi> paramApi = app.getParamApi()!= null? app.getParamApi():new ArrayList<ParamApi>();
                // Uses the same queryApi_updateApi composite key as the save path.
                List<ParamApi> paramApiNew = paramApi.stream().filter((s) -> !((s.getQueryApi() + "_" + s.getUpdateApi()).equals(appParam.getParamCode()))).collect(Collectors.toList());

                // As with the manifest, an empty paramApi list is stored as null.
                if(CollectionUtils.isEmpty(paramApiNew)){
                    app.setParamApi(null);
                }else{
                    app.setParamApi(paramApiNew);
                }

                Application appGit = this.mongoPrimaryRepositoryDecorator.save(app);
                CommitLocal.add(new CommitWrapper(appGit, appParam.getAppCode(), "application", DBType.MONGO, ActionType.UPDATE));
                RecordCommitLocal.add(new OperationRecordWrapper(appParam.getAppCode(),"application",JSON.parseObject(JSON.toJSONString(appGit)),"update"));

            }
        }
        catch(Exception e){
            // The original exception is not kept as a cause, so callers only see this fixed
            // message.
            throw new ServiceException(-1, "AppParamInteractiveServiceImpl-deleteParamFromDatabase failed to delete data");
        }

    }

    /**
     * 组装参数
     */
    public Map<String, Object> composeParamData(ApplicationParam appParam) throws Exception {

        // The result is a flat map from config code to value, plus the optional "category",
        // "displayType" and "lang" keys.
        Map<String, Object> fieldDescriptions = new HashMap<>();
        List<ApplicationParamConfigDto> paramValue = appParam.getValue();
        handleEachParam(appParam,paramValue,fieldDescriptions);
        return fieldDescriptions;
    }

    /**
     * Fills the given map from one parameter's config list. Both composeParamData and
     * handleFromApiContainsparams call it, the latter once for each referenced parameter.
     */
    private void handleEachParam(ApplicationParam appParam, List<ApplicationParamConfigDto> paramValue, Map<String, Object> fieldDescriptions) {

        // When paramCatg is null, neither "category" nor "displayType" is added to the map.
        if(appParam.getParamCatg() != null){
            String paramCatg = appParam.getParamCatg();
            String sceneCatg = appParam.getSceneCatg();
            getCorrCatg(paramCatg,sceneCatg,fieldDescriptions);
        }

        // The table category is derived only for TABLE parameters; for all others, table frames
        // receive an empty category.
        String tableCatg = "";
        if("TABLE".equals(appParam.getParamCatg())){
            tableCatg = getCorrTableCatg(paramValue);
        }

        Map<String, Map<String, String>> lang = new HashMap<>();

        for(ApplicationParamConfigDto apcd:paramValue){

            // Items rejected by needCombine are neither written to the map nor added to the lang
            // map.
            if(needCombine(appParam.getParamCatg(),appParam.getSceneCatg(),apcd.getCode())){

                if(apcd.getNeedLang()){
                    // The "value" entry of an item's lang map is taken as that item's translations
                    // and stored under the item's code.
                    Map<String, String> valueLang = (Map)apcd.getLang().get("value");
                    lang.put(apcd.getCode(),valueLang);
                }

                this.handleDisplaytypeData(apcd,fieldDescriptions,tableCatg);

            }

        }

        // "lang" appears only when at least one included item needed translations.
        if(!lang.isEmpty()){
            fieldDescriptions.put("lang",lang);
        }
    }



    /**
     * Excludes "tableType" for TABLE parameters, since getCorrTableCatg already turns it into the
     * table category, and excludes "name" for FROMAPI parameters.
     */
    private Boolean needCombine(String paramCatg, String sceneCatg, String code) {
        boolean need = true;
        if("TABLE".equals(paramCatg) && "tableType".equals(code)){
            need = false;
        }
        if("FROMAPI".equals(sceneCatg) && "name".equals(code)){
            need = false;
        }
        return need;
    }

    /**
     * 设置数据标识 category：variable-业务变数， api服务 service， 实体联系 serviceParam
     */
    private void getCorrCatg(String paramCatg, String sceneCatg, Map<String, Object> fieldDescriptions) {
        // Combinations not listed leave both values empty, and both keys are still written; for
        // example BASE with APP_LIST yields category "" and displayType "".
        String category = "";
        String displayType = "";
        switch(paramCatg){
            case "BASE":
                if("APPLICATION".equals(sceneCatg)){
                    category = "variable";
                }
                if("MECHANISM_SERVICE".equals(sceneCatg)){
                    category = "service";
                }
                if("MECHANISM_SERVICEPARAM".equals(sceneCatg)){
                    category = "serviceParam";
                }
                break;
            case "PERIOD":
                category = "period";
                break;
            case "LINK":
                category = "link";
                displayType = "LINK";
                break;
            case "TABLE":
                if("APPLICATION".equals(sceneCatg)){
                    category = "variable";
                    displayType = "TABLE";
                }
                if("MECHANISM_SERVICE".equals(sceneCatg)){
                    category = "serviceParam";
                    displayType = "TABLE";
                }
                break;
            default:
                break;
        }
        fieldDescriptions.put("category",category);
        fieldDescriptions.put("displayType",displayType);
    }


    /**
     * A TABLE_FRAME item becomes a nested map, an API_PARAM_DEFINITION item becomes a list of
     * maps, and any other item stores its own value under its code.
     */
    private void handleDisplaytypeData(ApplicationParamConfigDto apcd, Map<String, Object> fieldDescriptions, String tableCatg) {
        String displayType = apcd.getDisplayType();
        switch (displayType){
            case "TABLE_FRAME":
                /**
                 *  value-->list      key绑定字段code,这个字段名称是表格设计器时候的字段名称
                 * */
                List<Object> tableFieldData = (List<Object>)apcd.getValue();
                // The nested map receives the table category under "category", next to the frame's
                // field entries.
                Map<String, Object> tableFieldDescriptions = new HashMap<>();
                tableFieldDescriptions.put("category",tableCatg);  //category区分了表格具体类型
                for(Object obj:tableFieldData){
                    ApplicationParamConfigDto apf = JSON.parseObject(JSON.toJSONString(obj), ApplicationParamConfigDto.class);
                    // Nested fields are handled with an empty table category, so a frame inside a
                    // frame gets category "".
                    this.handleDisplaytypeData(apf,tableFieldDescriptions,"");
                }
                fieldDescriptions.put(apcd.getCode(),tableFieldDescriptions);
                break;

            case "API_PARAM_DEFINITION":
                /**
                 *  value-->list
                 * */
                List<Map<String, Object>>  relaParamInfo = this.handleFromApiContainsparams(apcd);
                // Stores one flattened map per referenced parameter under this item's code.
                fieldDescriptions.put(apcd.getCode(),relaParamInfo);
                break;

            default:
                // Empty scalar values are stored as null, while collections are kept as they are.
                fieldDescriptions.put(apcd.getCode(),  handleEmptyValue(apcd.getValue()));
                break;
        }
    }



    /**
     * Maps the value of the first "tableType" item to the matching TableTypeConstant value by
     * comparing it with each constant's name. An unrecognised value, or no tableType item at all,
     * yields "".
     */
    private String getCorrTableCatg(List<ApplicationParamConfigDto> paramValue)  {
        String tableCatg = "";
        for(ApplicationParamConfigDto apcd:paramValue){
            if("tableType".equals(apcd.getCode())){
                if(TableTypeConstant.COMMON_TABLE.name().equals(apcd.getValue())){
                    tableCatg = TableTypeConstant.COMMON_TABLE.getValue();
                }
                if(TableTypeConstant.RADIOBOX_TABLE.name().equals(apcd.getValue())){
                    tableCatg = TableTypeConstant.RADIOBOX_TABLE.getValue();
                }
                if(TableTypeConstant.MULTILEVEL_TABLE.name().equals(apcd.getValue())){
                    tableCatg = TableTypeConstant.MULTILEVEL_TABLE.getValue();
                }
                if(TableTypeConstant.FIXED_TABLE.name().equals(apcd.getValue())){
                    tableCatg = TableTypeConstant.FIXED_TABLE.getValue();
                }
                break;
            }
        }
        return tableCatg;
    }

    /**
     * 根据API_PARAM_DEFINITION中的关联字段appCode、paramCatg、paramCode、sceneCatg、type，来
     * 查询 mongodb中的applicationParam 表的信息，整理好，返回一个List
     * */
    private List<Map<String, Object>> handleFromApiContainsparams(ApplicationParamConfigDto apcd)  {

        // The item's value is expected to be a list of parameter references.
        List<Object> relaParams = (List<Object>)apcd.getValue();

        List<Map<String, Object>> relaParamInfo = new ArrayList<Map<String, Object>>();
        for(Object relaParam:relaParams){
            // Each reference is converted to an ApplicationParam so that its appCode, paramCatg,
            // sceneCatg, paramCode and type can drive the query.
            ApplicationParam apd = JSON.parseObject(JSON.toJSONString(relaParam), ApplicationParam.class);

            Query query = new Query();
            query.addCriteria(Criteria.where("appCode").is(apd.getAppCode())
                    .and("paramCatg").is(apd.getParamCatg())
                    .and("sceneCatg").is(apd.getSceneCatg())
                    .and("paramCode").is(apd.getParamCode())
                    .and("type").is(apd.getType())
            );
            // All five fields must match, including type; only the first matching document's
            // config is used.
            List<ApplicationParam> appParamList = mongoMultiVersionsRepositoryDecorator.find(query, ApplicationParam.class);//只取第一个
            List<ApplicationParamConfigDto> apdConfig = appParamList.get(0).getValue();

            Map<String, Object> containParams = new HashMap<>();
            // The referenced parameter is flattened with its own category fields, and its config
            // comes from the stored document, not from the reference.
            handleEachParam(apd,apdConfig,containParams);
            relaParamInfo.add(containParams);
        }
        return relaParamInfo;
    }

    /**
     * Collections are returned as they are, even when empty; any other value that ObjectUtils
     * considers empty, such as "", becomes null.
     */
    private Object handleEmptyValue(Object value) {
        if(value instanceof Collection){
            return value;  //TODO 此处不判空，对于多选给空list或许也有影响，需要在获取param的时候再判断
        }else{
            if(ObjectUtils.isEmpty(value))
                return null;
            else
                return value;
        }
    }

    /**
     * Builds a JSON file path from the application code, the fixed db segment "test", the name and
     * the key, and writes the object there through writeToJson. For example appCode "A1", name
     * "variableDefinition" and key "k" give
     * ./src/main/resources/middle/mongo/A1/test/variableDefinition/k.json.
     */
    private void writeDataToJson(String appCode, Object obj, String name, String key) {

        /**
         * 将数据写入res/middle下的json文件
         * */
        String db = "test";
        // The path is relative, so it resolves against the process's working directory.
        String path = String.format("./src/main/resources/middle/mongo/%s/%s/%s/%s.json", appCode, db, name, key);
        writeToJson(path,key,obj);
    }
}
