package com.drarenor.athena.service.application.impl;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.compile.DesignerDataService;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.compile.CompileResult;
import com.drarenor.athena.domain.compile.FileNum;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.system.SysTableDefinition;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.LabelPKPO;
import com.drarenor.athena.mysql.repository.LabelPKMapper;
import com.drarenor.athena.neo4j.domain.action.Action;
import com.drarenor.athena.service.application.ApplicationConfigService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.application.addApplication.AbstractApplicationService;
import com.drarenor.athena.service.archive.ArchiveService;
import com.drarenor.athena.service.system.SysTableDefinitionService;
import com.drarenor.athena.utils.DeployUtil;
import com.drarenor.athena.utils.SafeFileUtils;
import com.drarenor.athena.utils.SinglePublishHelper;
import com.google.common.collect.Lists;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

@Slf4j
public abstract class ApplicationServiceImpl implements ApplicationService {
    @Autowired
    public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    protected SysTableDefinitionService sysTableDefinitionService;
    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;

    @Autowired
    private ArchiveService archiveService;
    @Autowired
    private DesignerDataService designerDataService;
    @Autowired
    private LabelPKMapper labelPKMapper;

    @Autowired
    protected ApplicationMongoDao applicationMongoDao;
    @Autowired
    private SinglePublishHelper singlePublishHelper;
    @Autowired
    private ApplicationConfigService applicationConfigService;

    @Override
    public File getCompiledDataDirector(CompileDto compileDto) {
        //mongo & cypher file to an archive with the ZIP compression algorithm.
        String gitClonePath = compileDto.getGitClonePath();
        String application = compileDto.getApplication();
        String version = compileDto.getVersion();
        String compiledFilePath = gitClonePath + File.separator + "compiled";
        String appCode = compileDto.getApplication();
        Application applicationData = applicationMongoDao.getApplication(appCode);
        if (null == applicationData) {
            throw new BusinessException("应用不存在！");
        }
        // Type and commonApp are copied onto the DTO before either compile path runs, so both
        // paths read them from it.
        compileDto.setAppType(applicationData.getAppType());
        compileDto.setCommonApp(applicationData.getCommonApp());
        //根据聚合开发平台应用类型获取不同的处理操作
        AbstractApplicationService abstractApplicationService = applicationConfigService.getAppCreateExtraActionBean(applicationData.getAppType());
        if (null != abstractApplicationService) {
            log.info(applicationData.getCode()+ "应用数据编译走配置化逻辑");
            //走配置化数据编译逻辑
            abstractApplicationService.appDataCompileExtraActions(compileDto);
        } else {
            log.info(applicationData.getCode()+ "应用数据编译走历史逻辑");
            //先走旧设计器逻辑，再走新设计器逻辑
            designerDataService.compileDesignerData(compileDto);
            //Compressed mongo file
            CompileResult mongoCompileResult = mongoCompileResult2File(version, application, compiledFilePath);
            List<File> mongoDataFiles = mongoCompileResult.getFiles();
            CompileResult neo4jCompileResult = cypherList2File(version, application, compiledFilePath);
            List<File> cypherFiles = neo4jCompileResult.getFiles();
            mongoDataFiles.addAll(cypherFiles);
        }
        //分割目录得到路径和uuid
        String sub = StrUtil.sub(gitClonePath, 0, gitClonePath.lastIndexOf(File.separator));
        String uuid = StrUtil.sub(gitClonePath, gitClonePath.lastIndexOf(File.separator) + 1, gitClonePath.length());
        String gitClonePathPrefix = StrUtil.sub(sub, 0, sub.lastIndexOf("/"));
        String compiledDataZipPath = StrUtil.format(gitClonePathPrefix + File.separator + uuid + ".zip", version) ;
        // The false flag leaves out the compiled directory itself, so zip entries are relative to
        // it.
        return ZipUtil.zip(compiledFilePath, compiledDataZipPath, false);

    }

    @Override
    public void syncData2Local(CompileDto compileDto) {
        try{
            String application = compileDto.getApplication();
            String branch = compileDto.getBranch();
            String gitClonePath = compileDto.getGitClonePath();
            String token = compileDto.getToken();
            String localPath = gitClonePath + File.separator + application;
            //判断历史应用还是新建应用，要走不同的同步本地逻辑
            Application applicationData = applicationMongoDao.getApplication(application);
            if (null == applicationData) {
                throw new BusinessException("应用不存在！");
            }
            Integer appType = applicationData.getAppType();
            compileDto.setAppType(appType);
            // An application with no type always takes the historical path.
            if (null != applicationData.getAppType()) {
                AbstractApplicationService abstractApplicationService = applicationConfigService.getAppCreateExtraActionBean(appType);
                if (null != abstractApplicationService) {
                    log.info(applicationData.getCode()+ "应用数据收集走配置化逻辑");
                    //走配置化数据收集逻辑
                    abstractApplicationService.appDataCollectExtraActions(application, localPath, branch, appType);
                    // Returning here keeps the historical collection from running as well.
                    return;
                }
            }

            log.info(applicationData.getCode()+ "应用数据收集走历史逻辑");
            archiveService.compileSyncDBToFolder(application, localPath, branch,token);
        }catch (Exception e){
            log.error("应用数据写入本地文件失败",e);
            throw new BusinessException("应用数据写入本地文件失败！");
        }
    }

    @Override
    public void syncData2LocalV1(String application, String branch, String gitClonePath, Object pkValue, String collectionName, String serviceCode) {

    }


    /**
     * Compress the mongo data into a file.
     *
     * @param version
     * @param application
     * @param compiledFilePath
     * @return
     */
    private CompileResult mongoCompileResult2File(String version, String application, String compiledFilePath) {
        CompileResult compileResult = new CompileResult();
        Application app = applicationMongoDao.getApplication(application);
        List<SysTableDefinition> allTableDefinitions = sysTableDefinitionService.getAllTableDefinitions();
        Map<String, SysTableDefinition> collectionMap = new HashMap<>();
        allTableDefinitions.forEach(s -> collectionMap.put(s.getCollection(), s));
        List<FileNum> fileNumList = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File applicationFile = SafeFileUtils.createFile(compiledFilePath + File.separator + "mongo");
        //first-level directory, the names inside are db.
        File[] mongoDbsFile = applicationFile.listFiles();
        // This happens when the mongo directory is absent or is not a directory. The result then
        // has no files and no file counts.
        if (null == mongoDbsFile) {
            return new CompileResult().setFiles(files);
        }
        for (File mongoDbFile : mongoDbsFile) {
            String directorName = mongoDbFile.getName();
            FileNum fileNum = new FileNum();
            fileNum.setLabel(directorName);
            //second-level directory, the names inside are collections.
            File[] mongoCollectionsFile = mongoDbFile.listFiles();
            for (File mongoCollectionFile : mongoCollectionsFile) {
                String fileName = mongoCollectionFile.getName();
                // The output goes to compiled/<db>/<collection>/<version>.json, outside the mongo
                // tree, so it survives the deletion at the end.
                String filePath = compiledFilePath + File.separator + directorName + File.separator + fileName + File.separator + version + ".json";
                String str;
                JSONObject jsonObject;
                List<JSONObject> dataList = new ArrayList<>();
                //third-level directory, the names inside are documents.
                File[] mongoDocumentsFile = mongoCollectionFile.listFiles();
                // If a collection entry is not a directory, it is only logged. It produces no
                // output file and no count.
                if (mongoDocumentsFile == null) {
                    log.info("mongo file :{}" , mongoDbFile.getAbsolutePath() + "/" + mongoDbFile.getName());
                    log.info("mongo collection file :{}" , mongoCollectionFile.getAbsolutePath() + "/" + mongoCollectionFile.getName());
                } else {
                    // Documents are sorted by name, ignoring case, so the output line order does
                    // not depend on the file system's listing order.
                    Arrays.sort(mongoDocumentsFile, (file11, file2) -> file11.getName().compareToIgnoreCase(file2.getName()));
                    FileNum childFileNum = new FileNum();
                    childFileNum.setLabel(fileName).setNum(mongoDocumentsFile.length);
                    fileNum.addChild(childFileNum);
                    for (File mongoDocumentFile : mongoDocumentsFile) {
                        try {
                            // Any unreadable or non-JSON document aborts the whole compile.
                            str = FileUtil.readString(mongoDocumentFile, "utf-8");
                        } catch (Exception e) {
                            log.error("读取文件数据失败:" + e.getMessage(), e);
                            throw new BusinessException("读取文件数据失败:" + mongoDocumentFile.getPath());
                        }
                        try {
                            jsonObject = JSON.parseObject(str);
                        } catch (Exception e) {
                            log.error("不符合json格式:" + e.getMessage(), e);
                            throw new BusinessException("不符合json格式:" + str + ",路径:" + mongoDocumentFile.getPath());
                        }

                        //Delete the _id primary key in mongo, because this ID is the mongo primary key and should not be exported.
                        jsonObject.remove("_id");
                        jsonObject.remove("objectId");
                        //Add a namespace to mongo.
                        jsonObject.put("athena_namespace", application);
                        jsonObject.put("compileVersion",version);
                        jsonObject.put("version", "{athena_version}");
                        jsonObject.put("commonApp", app.getCommonApp());
                        //多租户下-应用兼容
                        if (app.isIndividual()) {
                            //当前collection是否在定义表中，获取该表的私有属性
                            if(collectionMap.containsKey(fileName)){
                                jsonObject.put(collectionMap.get(fileName).getApplicationKey(),app.getSourceApplicationCode());
                            } else {
                                //表没在定义表里，取默认的application 字段
                                jsonObject.put("application",app.getSourceApplicationCode());
                            }
                        }else{
                        //非多租户版本下，领域应用代码可能不一样，需要置换为当前应用
                            if(jsonObject.containsKey("application")){
                                jsonObject.put("application",app.getCode());
                            }
                        }
                        dataList.add(jsonObject);
                    }
                    File file = SafeFileUtils.createFile(filePath);
                    // Each document is written as one JSON line.
                    FileUtil.writeLines(dataList, file, "utf-8");
                    files.add(file);
                }
            }
            fileNumList.add(fileNum);
        }
        compileResult.setFiles(files).setFileNumList(fileNumList);
        // The raw mongo tree is removed only after every collection has been written. If an
        // exception is thrown earlier, the tree is left in place.
        FileUtil.del(applicationFile);
        return compileResult;
    }
    private String calculateVersion(String application) {
        JSONObject compileVersion = queryCompileVersion(application);
        // majorVersion acts as the counter and minorVersion as the prefix. With no stored record
        // this gives "1.0.0" + "." + "0002" = "1.0.0.0002". The 0000 pattern pads to at least four
        // digits, so 12345 stays 12345.
        Integer versionMajorNum = compileVersion.getInteger("majorVersion") + 1;
        String versionMinorNum = compileVersion.getString("minorVersion");
        //Version number minorVersion.0001
        DecimalFormat decimalFormat = new DecimalFormat("0000");
        String version = versionMinorNum + "." + decimalFormat.format(versionMajorNum);
        return version;
    }

    private JSONObject queryCompileVersion(String application) {
        Query query = new Query();
        Criteria criteria = Criteria.where("application").is(application);
        query.addCriteria(criteria);
        query.limit(1);
        // This takes the record with the highest majorVersion for the application. When none
        // exists, a starting record with majorVersion 1 is returned.
        query.with(Sort.by(Sort.Order.desc("majorVersion")));
        query.fields().include("majorVersion").include("minorVersion").include("application");
        JSONObject compileVersion = mongoPrimaryRepositoryDecorator.findOne(query, JSONObject.class, "compileVersion");
        if (compileVersion != null) {
            return compileVersion;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("majorVersion", 1);
        jsonObject.put("minorVersion", "1.0.0");
        jsonObject.put("application", application);
        return jsonObject;

    }

    /**
     * Write the exported cypher statements to a file.
     * Make formal corrections to the problematic Cypher.
     *
     * @param version
     * @param application
     * @param compiledFilePath
     * @return
     */
    private CompileResult cypherList2File(String version, String application, String compiledFilePath) {
        Application app = applicationMongoDao.getApplication(application);
        CompileResult compileResult = new CompileResult();
        List<FileNum> fileNumList = new ArrayList<>();
        FileNum fileNum = new FileNum();
        fileNum.setLabel("neo4j");
        Map<JSONObject, JSONArray> relationTableMap = new HashMap<>();//记录需要构建关联关系的节点及其relationTable
        //Read the node and relationship base table in mysql. Key is a label. Value is pk. Generate unique primary key for each node.
        List<LabelPKPO> labelPKPOS = labelPKMapper.selectList(new QueryWrapper<>());
        JSONObject neo4jNodeKeyJson = new JSONObject();
        for (LabelPKPO labelPKPO : labelPKPOS) {
            neo4jNodeKeyJson.put(labelPKPO.getLabel(), labelPKPO.getPrimaryKey());
        }
        //Read compiled file exported at the compileFilePath location and write the information into a file.
        File applicationFile = SafeFileUtils.createFile(compiledFilePath + File.separator + "neo4j");
        //The first level directory is the name of the labels.
        File[] labelsFile = applicationFile.listFiles();
        // If there are no labels, the result is empty and the neo4j directory is not deleted.
        if (labelsFile != null && labelsFile.length > 0) {
            /**
             * First write out all information of the node in the form of cypher.
             */
            List<String> nodeCypherList = new ArrayList<>();
            List<FileNum> childFileNumList = new ArrayList<>();
            for (File labelFile : labelsFile) {
                String labelName = labelFile.getName();
                String labelPK = neo4jNodeKeyJson.getString(labelName);
                // Every label directory needs a primary key in the label table, otherwise the
                // compile stops.
                if (org.springframework.util.StringUtils.isEmpty(labelPK))
                    throw new BusinessException("Please add corresponding pk of " + labelName);
                //The second level directory is the names of the sublabels or nodes.
                File[] subLabelsOrNodesFile = labelFile.listFiles();
                FileNum childFileNum = new FileNum();
                // The count is the number of entries directly under the label directory.
                childFileNum.setLabel(labelName).setNum(subLabelsOrNodesFile.length);
                childFileNumList.add(childFileNum);
                for (File subLabelOrNodeFile : subLabelsOrNodesFile) {
                    // The helper fills relationTableMap as a side effect of producing each node
                    // statement.
                    String nodeCypher = singlePublishHelper.getNodeCypher(subLabelOrNodeFile, application, version, labelPK, relationTableMap);
                    nodeCypherList.add(nodeCypher);
                }
            }
            fileNum.setChildren(childFileNumList);
            fileNumList.add(fileNum);
            //Then generate all relationship files into a file in the form of cypher.
            List<String> relationCypherList = DeployUtil.getRelationCypherList(neo4jNodeKeyJson, relationTableMap, app);
            List<String> cypherList = new ArrayList<>();
            //控制顺序先点再关系
            cypherList.addAll(nodeCypherList);
            cypherList.addAll(relationCypherList);
            // All node and relationship statements go into one file, one per line, at
            // compiled/cypher/<version>.json.
            File file = SafeFileUtils.createFile(compiledFilePath + File.separator + "cypher" + File.separator + version + ".json");
            FileUtil.writeLines(cypherList, file, "utf-8");
            compileResult.setFiles(Lists.newArrayList(file)).setFileNumList(fileNumList);
            FileUtil.del(applicationFile);
            return compileResult;
        } else {
            compileResult.setFiles(new ArrayList<>()).setFileNumList(new ArrayList<>());
            return compileResult;
        }
    }

    @Override
    public String getNodeCypher(File nodeFile, String application, String version, String labelPK, Map<JSONObject, JSONArray> relationTableMap) {
        //The end node of the file. Each file represents a node.
        String str = FileUtil.readString(new File(nodeFile.getPath()), "utf-8");
        JSONObject nodeJson = JSON.parseObject(str);
        JSONArray labels = nodeJson.getJSONArray("labels");
        JSONArray relationTables = nodeJson.getJSONArray("relationTable");
        // This builds one statement of the form create
        // (node:L1:L2{k:'v',...,nameSpace:'app',athena_namespace:'app',version:'{athena_version}',compileVersion:'ver'}).
        // Each property ends with a comma, and the fixed tail closes the map, so no comma is left
        // dangling.
        StringBuffer nodeCypher = new StringBuffer("create (node");
        labels.forEach(label -> {
            nodeCypher.append(String.format(":%s", label));
        });
        nodeCypher.append("{");
        // relationTable and some need to be replaced attributes need to be replaced in other places.
        Set<Map.Entry<String, Object>> nodeProperties = nodeJson.entrySet();
        // These keys are left out because nameSpace and version are written with fixed values at
        // the end, labels become the node labels, and relationTable is kept apart for building
        // relationships.
        nodeProperties.stream().filter(nodeProperty -> !"application".equals(nodeProperty.getKey())
                && !"version".equals(nodeProperty.getKey()) && !"nameSpace".equals(nodeProperty.getKey())
                && !"labels".equals(nodeProperty.getKey()) && !"relationTable".equals(nodeProperty.getKey())
        ).forEach(nodeProperty -> {
            //多语言导出优化
            if(nodeProperty.getKey().equals("lang") && !labels.contains("ReportScene")){
                /*
                "lang":{"zh-TW":{"description":"寫入","name":"寫入SQL數據"},"en":{"description":"write data to SQL database","name":"Write to SQL database"},"zh-CN":{"description":"写入","name":"写入SQL数据"}}}
                 */
                JSONObject lang = (JSONObject) nodeProperty.getValue();
                Set<Map.Entry<String, Object>> langProperties = lang.entrySet();
                langProperties.forEach(langProperty -> {
                    String langKey = langProperty.getKey();
                    JSONObject langValue = (JSONObject) langProperty.getValue();
                    Set<Map.Entry<String, Object>> langValueProperties = langValue.entrySet();
                    langValueProperties.forEach(langValueProperty -> {
                        String langValueKey = langValueProperty.getKey();
                        String langValueValue = (String) langValueProperty.getValue();
                        // Single quotes become double quotes so the value cannot close the Cypher
                        // string literal early. For example, "it's" is written as
                        // `lang.en.name`:'it"s'.
                        langValueValue = langValueValue.replace("'", "\"");
                        nodeCypher.append(String.format("`lang.%s.%s`:'%s',", langKey, langValueKey, langValueValue));
                    });
                });
            } else if (labels.get(0).equals("MonitorRule") && nodeProperty.getKey().equals("product")) {
                //MonitorRule节点下的product属性不导出
            } else {
                // Keys containing a dot are backticked so Cypher reads them as one property name.
                if (nodeProperty.getKey().contains(".")) {
                    nodeCypher.append(String.format("`%s`:", nodeProperty.getKey()));
                } else {
                    nodeCypher.append(String.format("%s:", nodeProperty.getKey()));
                }
                if (nodeProperty.getValue() instanceof String) {
                    String propertyValue = (String) nodeProperty.getValue();
                    // Only querySchema keeps its apostrophes, escaped as \'. Every other string
                    // property has them swapped for double quotes.
                    if (nodeProperty.getKey().equals("querySchema")) {
                        propertyValue = propertyValue.replace("'", "\\'");
                    } else {
                        propertyValue = propertyValue.replace("'", "\"");
                    }
                    nodeCypher.append(String.format("'%s',", propertyValue));
                } else if (nodeProperty.getValue() instanceof Collection) {
                    List propertyValueList = (List) nodeProperty.getValue();
                    // A list whose first element is a Map is stored as one JSON string. Any other
                    // list becomes a Cypher list, with String elements quoted as they are.
                    if (!propertyValueList.isEmpty() && propertyValueList.get(0) instanceof Map) {
                        String propertyValue = JSON.toJSONString(nodeProperty.getValue());
                        propertyValue = propertyValue.replace("'","\"");
                        nodeCypher.append(String.format("'%s',", propertyValue));
                    } else {
                        nodeCypher.append("[");
                        propertyValueList.forEach(propertyValue -> {
                            if(propertyValue instanceof String) {
                                nodeCypher.append(String.format("'%s'", propertyValue)).append(",");
                            }else {
                                nodeCypher.append(propertyValue).append(",");
                            }
                        });
                        // This drops the comma after the last element. An empty list gives [].
                        if (!propertyValueList.isEmpty()) {
                            nodeCypher.deleteCharAt(nodeCypher.length() - 1);
                        }
                        nodeCypher.append("],");
                    }
                } else if (nodeProperty.getValue() instanceof Map) {
                    String propertyValue = JSON.toJSONString(nodeProperty.getValue());
                    propertyValue = propertyValue.replace("'","\"");
                    nodeCypher.append(String.format("'%s',", propertyValue));
                } else {
                    // Numbers and booleans are appended without quotes.
                    nodeCypher.append(nodeProperty.getValue()).append(",");
                }
            }
        });
        nodeCypher.append(String.format("nameSpace:'%s',athena_namespace:'%s',version:'{athena_version}',compileVersion:'%s'})", application, application, version));
        //Put the dot-labeled primary key pk and namespace and labelPK value of the current node into a json,
        JSONObject nodeKey = new JSONObject();
        // The node is keyed by its first label and the value of its pk property. This JSONObject
        // is a HashMap key, so two nodes with equal key content share one entry, and the later
        // one's relationTable replaces the earlier one's.
        nodeKey.put("label", labels.get(0));
        nodeKey.put("labelPK", nodeJson.get(labelPK));//This is the attribute value of the pk
        nodeKey.put("application", application);
        nodeKey.put("compileVersion", version);
        nodeKey.put("version", "{athena_version}");
        // Only nodes that declare a relationTable are recorded for relationship building.
        if (relationTables != null) {
            //The commonVersionPlaceholder configuration is passed in for the Action node relationship table
            modifyVersionPlaceholder(nodeKey, relationTables);
            //The currently handled relationship and node information
            relationTableMap.put(nodeKey, relationTables);
        }
        //Removal of cypher carriage return
        if (labels.contains("FormulacAction")) {
            return nodeCypher.toString().replaceAll("\n", "").replaceAll("\r", "");
        }
        return nodeCypher.toString();
    }

    private void modifyVersionPlaceholder(JSONObject nodeKey, JSONArray relationTables) {
        String applicationCode = nodeKey.getString("application");
        for (Object relationTable : relationTables) {
            JSONObject rt = (JSONObject) relationTable;
            String targetLabel = rt.getString("targetLabel");
            Object targetId = rt.get("targetId");
            // Entries with no target are logged and skipped, not treated as errors.
            if (targetId == null || StringUtils.isEmpty(targetLabel)) {
                log.error(String.format("modifyVersionPlaceholder targetId:%s,targetLabel:%s", targetId, targetLabel));
                continue;
            }
            if (Action.actionLabels.contains(targetLabel)) {
                // targetId must be a String here.
                actionModifyPlaceholder((String) targetId, applicationCode, rt);
            } else if ("DataField".equals(targetLabel)) {
                //Processing DataField nodes, the node ID contains an action ID
                String actionId = ((String) targetId).split("__")[0];
                actionModifyPlaceholder(actionId, applicationCode, rt);
            }
        }
    }

    private void actionModifyPlaceholder(String actionId, String applicationCode, JSONObject relationTable) {
        //Check the actionMeta table in MongoDB for this action
        ActionMetaData actionMetaData = actionMetadataMongoDao.findByActionId(actionId);
        // Only actions owned by another application are marked. An action with no metadata record,
        // or one from the same application, is left unchanged.
        if (actionMetaData != null && !applicationCode.equals(actionMetaData.getApplication())) {
            //The action belongs to another application
            if ("espCommon".equals(actionMetaData.getApplication())) {
                relationTable.put("commonVersionPlaceholder", "{common_version}");
            } else {
                Application application = applicationMongoDao.getApplication(actionMetaData.getApplication());
                // A null commonApp counts as false.
                if (application.getCommonApp() != null && application.getCommonApp()) {
                    relationTable.put("commonVersionPlaceholder", "{common_version}");
                }
            }
        }
    }

}
