/*
 * Stores and maintains instruction sets: named groups of intention phrases that belong to one
 * application. Each group is a document read and written through InstructionSetDao with MongoDB
 * queries, and its sort value is derived from the current highest sort in the application. Manual
 * create and edit keep group names unique per application. Excel import first validates every row
 * in checkVos and writes nothing if any row fails; instead it uploads an annotated error workbook.
 * Otherwise it translates names and merges the rows into existing or new groups. Migration builds
 * groups from the intentions already attached to scene triggers and inserts only groups that do
 * not exist yet.
 */
package com.drarenor.athena.agiledata.service.impl;

import cn.hutool.core.io.FileUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.drarenor.athena.agiledata.config.excelConfig.CustomHeadColumnWidthStrategy;
import com.drarenor.athena.agiledata.config.excelConfig.CustomRowHightStrategy;
import com.drarenor.athena.agiledata.config.excelConfig.ExcelStyleTool;
import com.drarenor.athena.agiledata.dao.InstructionSetDao;
import com.drarenor.athena.agiledata.dao.SceneTriggerDao;
import com.drarenor.athena.agiledata.domain.instruction.InstructionSet;
import com.drarenor.athena.agiledata.domain.instruction.InstructionSetExcelVo;
import com.drarenor.athena.agiledata.domain.instruction.QueryInstructionSetByPageRequest;
import com.drarenor.athena.agiledata.domain.sceneTrigger.Intention;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTemp;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.service.InstructionSetService;
import com.drarenor.athena.agiledata.synonym.service.impl.ExcelUtil;
import com.drarenor.athena.agiledata.utils.CodeGenerateUtil;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class InstructionSetServiceImpl implements InstructionSetService {

    /**
     * Source and target of every instruction set read and write; all calls pass Spring Data
     * MongoDB Query or Update objects.
     */
    @Resource
    private InstructionSetDao instructionSetDao;

    /**
     * Read during import validation to resolve relation names to scene or metric triggers, and
     * during migration as the source of intentions.
     */
    @Resource
    private SceneTriggerDao sceneTriggerDao;

    /**
     * Produces per-language maps for group names, intentions, relation names and scene target
     * names.
     */
    @Autowired
    private TranslateService translateService;

    /**
     * Receives the error workbook built by a failed import; its return value is what
     * importInstructionSet returns in that case.
     */
    @Autowired
    private DmcService dmcService;

    /**
     * Primary repository used only to read Application documents, for their code, name and
     * localized name.
     */
    @Autowired
    @Qualifier("mongoPrimaryRepositoryDecorator")
    private MongoUserRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * The group is appended after all existing groups of the application. For example, existing
     * sorts 1, 2 and 5 give the new group 6, and an application with no groups gives 1. The
     * caller's object is filled in and returned, so it carries the generated code and sort.
     */
    @Override
    public InstructionSet addInstructionGroup(InstructionSet instructionSet) {

        // Group names must be unique within one application; the same name may exist under another
        // application.
        InstructionSet instructionSetQuery = instructionSetDao.getOne(new Query(Criteria.where("applicationCode").is(instructionSet.getApplicationCode())
                .and("intentionGroupName").is(instructionSet.getIntentionGroupName())));
        if(Objects.nonNull(instructionSetQuery)){
            throw new BusinessException("该指令分组已存在");
        }
        Criteria criteria = Criteria.where("applicationCode").is(instructionSet.getApplicationCode());
        // Sorting by sort descending with limit 1 returns the group that holds the current
        // maximum.
        Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC,"sort")).limit(1);
        InstructionSet biggestSort = instructionSetDao.getOne(query);
        if(Objects.isNull(biggestSort)){
            instructionSet.setSort(1);
        }else {
            instructionSet.setSort(biggestSort.getSort().intValue() + 1);
        }
        // Codes carry the "I" prefix; the same generator is used by import and migration for new
        // groups.
        instructionSet.setCode(CodeGenerateUtil.generateCode("I"));
        Date date = new Date();
        UserPO user = UserHelper.getCurrentUser();
        // The creator is recorded as "nickname(name)" of the user bound to the current request.
        String userName = user.getNickName() + "(" + user.getName() + ")";
        instructionSet.setCreateBy(userName);
        instructionSet.setCreateDate(date);
        instructionSetDao.insertOne(instructionSet);
        return instructionSet;
    }

    /**
     * The uniqueness check excludes the group's own code, so saving a group under its current name
     * passes, but renaming it to another group's name fails. Intention sort values are rewritten
     * from the list order sent by the caller. Fields not set here are stored as the caller
     * supplied them.
     */
    @Override
    public void editInstructionSet(InstructionSet instructionSet) {

        InstructionSet instructionSetQuery = instructionSetDao.getOne(new Query(Criteria.where("applicationCode").is(instructionSet.getApplicationCode())
                .and("intentionGroupName").is(instructionSet.getIntentionGroupName())
                .and("code").ne(instructionSet.getCode())));
        if(Objects.nonNull(instructionSetQuery)){
            throw new BusinessException("该指令分组已存在");
        }
        Date date = new Date();
        UserPO user = UserHelper.getCurrentUser();
        String userName = user.getNickName() + "(" + user.getName() + ")";
        List<Intention> intentions = instructionSet.getIntentions();
        if(!CollectionUtils.isEmpty(intentions)){
            // Numbering is 1-based and follows list position. Three intentions previously sorted
            // 4, 9 and 2 become 1, 2 and 3 in the order they arrive.
            for (int i = 1; i <= intentions.size(); i++) {
                intentions.get(i-1).setSort(i);
            }
        }
        instructionSet.setEditBy(userName);
        instructionSet.setEditDate(date);
        instructionSetDao.saveOne(instructionSet);
    }

    @Override
    public List<InstructionSet> queryInstructionSetByPage(QueryInstructionSetByPageRequest request) {
        // Only the application code of the request is used; all groups are returned in ascending
        // sort order and no page window is applied.
        Query query = new Query(Criteria.where("applicationCode").is(request.getApplicationCode())).with(Sort.by(Sort.Order.asc("sort")));
        List<InstructionSet> instructionSetList = instructionSetDao.getList(query);
        if(CollectionUtils.isEmpty(instructionSetList)){
            return new ArrayList<>();
        }
        for (InstructionSet instructionSet : instructionSetList) {
            // Intentions are cleared on the returned objects only, so the list carries group-level
            // fields without the possibly long intention lists.
            instructionSet.setIntentions(null);
        }
        return instructionSetList;
    }

    @Override
    public void deleteInstructionGroup(String code) {
        // The code is handed straight to the DAO with no existence or ownership check here.
        instructionSetDao.remove(code);
    }

    /**
     * Each map entry moves one group, identified by code, to the given sort value. A null or empty
     * map does nothing. Values are not checked for gaps or duplicates, so {"I1": 2, "I2": 1} swaps
     * two groups, but two entries with the same value leave a tie.
     */
    @Override
    public void updateSort(Map<String, Integer> sortMap) {
        if (!CollectionUtils.isEmpty(sortMap)) {
            for (Map.Entry<String, Integer> entry : sortMap.entrySet()) {
                String code = entry.getKey();
                Integer sort = entry.getValue();
                Query query = new Query(Criteria.where("code").is(code));
                Update update = new Update().set("sort", sort);
                instructionSetDao.updateSort(query,update);
            }
        }
    }

    /**
     * Returns true when any group of the application already holds an intention element whose text
     * equals the given phrase exactly. elemMatch makes the condition apply to a single array
     * element.
     */
    @Override
    public Boolean repeatCheck(String applicationCode, String intention) {
        Criteria criteria = new Criteria();
        criteria.and("applicationCode").is(applicationCode);
        criteria.and("intentions").elemMatch(Criteria.where("intention").is(intention));
        InstructionSet one = instructionSetDao.getOne(new Query(criteria));
        return Objects.nonNull(one);
    }

    @Override
    public InstructionSet getInstructionSetDetail(String applicationCode, String code) {
        // Both the application code and the group code must match; getOne yields null when nothing
        // matches, as the other callers in this class treat it.
        return instructionSetDao.getOne(new Query(Criteria.where("applicationCode").is(applicationCode).and("code").is(code)));
    }

    @Override
    public void sceneIntentionsMigration(List<String> appCodes) {
        List<Application> apps;
        // A non-empty list narrows migration to those codes, still limited to applications whose
        // appType is 6. A null or empty list migrates every application of that type.
        if (!CollectionUtils.isEmpty(appCodes)) {
            apps = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("code").in(appCodes).and("appType").is(6)), Application.class);
        } else {
            apps = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("appType").is(6)), Application.class);
        }
        migrate(apps);
    }

    @Override
    public void exportInstructionSet(String applicationCode, HttpServletResponse response) {
        Criteria criteria = Criteria.where("applicationCode").is(applicationCode);
        List<InstructionSet> instructionSets = instructionSetDao.getList(new Query(criteria));
        List<InstructionSetExcelVo> list = new ArrayList<>();
        if(!CollectionUtils.isEmpty(instructionSets)){
            for (InstructionSet instructionSet : instructionSets) {
                List<Intention> intentions = instructionSet.getIntentions();
                if(!CollectionUtils.isEmpty(intentions)){
                    for (Intention intention : intentions) {
                        InstructionSetExcelVo instructionSetExcelVo = new InstructionSetExcelVo();
                        instructionSetExcelVo.setIntentionGroupName(instructionSet.getIntentionGroupName());
                        instructionSetExcelVo.setIntention(intention.getIntention());
                        instructionSetExcelVo.setRelationValue(intention.getRelationValue());
                        instructionSetExcelVo.setRelationType(intention.getRelationType());
                        instructionSetExcelVo.setRelationName(intention.getRelationName());
                        list.add(instructionSetExcelVo);
                    }
                }
            }
        }
        ExcelUtil.downloadExcel(list,response,"指令集", InstructionSetExcelVo.class);
    }


    /**
     * Returns "success" when every row is valid and has been saved. When any row fails validation,
     * nothing is saved and the DMC upload result for the error workbook is returned instead. Rows
     * whose group name already exists are appended to that group; other names create new groups.
     */
    @Override
    public String importInstructionSet(MultipartFile file, String applicationCode, HttpServletResponse response) {

        long size = file.getSize();
        // An empty upload is rejected before any parsing is attempted.
        if(size == 0){
            throw new BusinessException("文件大小为空");
        }
        try {
            InstructionSetListener instructionSetListener = new InstructionSetListener();
            // Reads the first sheet, mapping rows onto InstructionSetExcelVo; the listener
            // accumulates the parsed rows.
            EasyExcel.read(file.getInputStream(),InstructionSetExcelVo.class, instructionSetListener).sheet().doRead();
            List<InstructionSetExcelVo> list = instructionSetListener.getList();

            if(CollectionUtils.isEmpty(list)){
                throw new BusinessException("文件内容为空");
            }
            List<InstructionSetExcelVo> errorList = new ArrayList<>();
            // checkVos mutates the rows in place. It appends error text to bad fields, and on
            // valid relations it fills relationValue and relationStatus. buildIntentions later
            // copies those values into the saved intentions.
            checkVos(list, errorList, applicationCode);

            File tempFile = null;
            // One bad row blocks the whole import. Every failing row, with its inline messages,
            // goes into a temporary workbook that is uploaded. The finally block deletes the
            // temporary file whether the upload succeeds or throws.
            if (!CollectionUtils.isEmpty(errorList)) {
                try {
                    // File.createTempFile rejects a prefix shorter than three characters with
                    // IllegalArgumentException, which the catch below wraps in a RuntimeException.
                    tempFile = FileUtil.file(File.createTempFile(applicationCode,".xlsx"));
                    // The error sheet is named after the application code and is styled by the
                    // same three handlers used for column width, row height and cell style.
                    ExcelWriterSheetBuilder sheetWriter = EasyExcelFactory.write(tempFile, InstructionSetExcelVo.class).inMemory(Boolean.TRUE).sheet(applicationCode);
                    sheetWriter.registerWriteHandler(ExcelStyleTool.getStyleStrategy());
                    sheetWriter.registerWriteHandler(new CustomHeadColumnWidthStrategy());
                    sheetWriter.registerWriteHandler(new CustomRowHightStrategy());
                    sheetWriter.doWrite(errorList);
                    return dmcService.uploadFile2Dmc(tempFile);
                }catch (Exception e){
                    log.error("importInstructionSet error",e);
                    throw new RuntimeException(e);
                }finally {
                    if(tempFile != null){
                        FileUtil.del(tempFile);
                    }
                }
            }
            // These maps act as sets keyed by the source text, so repeated group names or relation
            // names are translated once. The translation results are looked up by the same text
            // later.
            Map<String,String> groupReq = new HashMap<>();
            Map<String,String> intentionReq = new HashMap<>();
            Map<String,String> relationReq = new HashMap<>();
            list.forEach(e -> {
                groupReq.put(e.getIntentionGroupName(),e.getIntentionGroupName());
                intentionReq.put(e.getIntention(),e.getIntention());
                // Rows without a relation name contribute nothing to relation translation;
                // buildIntentions skips the relation merge for them as well.
                if(StringUtils.isNotEmpty(e.getRelationName())){
                    relationReq.put(e.getRelationName(),e.getRelationName());
                }
            });
            Map<String,Map<String, MultiLanguageDTO>> intentionGroupNameLang = new HashMap<>();
            // Each translation call is skipped when there is nothing to translate, leaving an
            // empty result map.
            if(!CollectionUtils.isEmpty(groupReq)){
                intentionGroupNameLang = translateService.translateBatch(groupReq, "intentionGroupName");
            }
            Map<String,Map<String, MultiLanguageDTO>> intentionLang = new HashMap<>();
            if(!CollectionUtils.isEmpty(intentionReq)){
                intentionLang = translateService.translateBatch(intentionReq, "intention");
            }
            Map<String,Map<String, MultiLanguageDTO>> relationNameLang = new HashMap<>();
            if(!CollectionUtils.isEmpty(relationReq)){
                relationNameLang = translateService.translateBatch(relationReq, "relationName");
            }
            // Loaded once and used only for the name and localized name of groups created below.
            Application application = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(applicationCode)), Application.class);
            // groupingBy collects into a HashMap, so new groups receive sort numbers in hash order
            // of their names, not in file order.
            Map<String, List<InstructionSetExcelVo>> groupedByIntentionGroupName = list.stream().collect(Collectors.groupingBy(InstructionSetExcelVo::getIntentionGroupName));

            Criteria criteria = Criteria.where("applicationCode").is(applicationCode);
            Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC,"sort")).limit(1);
            InstructionSet biggestSort = instructionSetDao.getOne(query);
            // New groups continue after the application's current highest sort. With a maximum of
            // 4, two new groups get 5 and 6. Existing groups keep their position.
            int groupSort;
            if(Objects.nonNull(biggestSort)){
                groupSort = biggestSort.getSort();
            }else {
                groupSort = 0;
            }
            for (Map.Entry<String, List<InstructionSetExcelVo>> entry : groupedByIntentionGroupName.entrySet()) {
                String groupName = entry.getKey();
                List<InstructionSetExcelVo> intentionVos = entry.getValue();
                InstructionSet instructionSetQuery = instructionSetDao.getOne(new Query(Criteria.where("applicationCode").is(applicationCode).and("intentionGroupName").is(groupName)));
                // An existing group keeps its intentions, and the imported rows are numbered after
                // its highest intention sort. Sorts 1, 2 and 7 followed by two rows give 8 and 9.
                if( Objects.nonNull(instructionSetQuery)){
                    List<Intention> intentions = instructionSetQuery.getIntentions();
                    int intentionSort ;
                    if(CollectionUtils.isEmpty(intentions)){
                        intentionSort = 0;
                        intentions = new ArrayList<>();
                    }else {
                        Optional<Intention> maxSortIntention = intentions.stream()
                                .max(Comparator.comparingInt(Intention::getSort));
                        // get() is reached only when the list is non-empty, so max always yields a
                        // value here.
                        intentionSort = maxSortIntention.get().getSort();
                    }
                    List<Intention> intentionList = buildIntentions(intentionVos,intentionSort,intentionLang,relationNameLang);
                    intentions.addAll(intentionList);
                    instructionSetQuery.setIntentions(intentions);
                    instructionSetDao.saveOne(instructionSetQuery);
                }else {
                    // A new group's lang map is the translation of its name plus an
                    // "applicationName" entry taken from the application's localized name. Its
                    // intentions are numbered from 1.
                    InstructionSet instructionSet = new InstructionSet();
                    instructionSet.setIntentionGroupName(groupName);
                    instructionSet.setCode(CodeGenerateUtil.generateCode("I"));
                    instructionSet.setApplicationCode(applicationCode);
                    instructionSet.setApplicationName(application.getName());

                    Map<String, MultiLanguageDTO> groupLang = intentionGroupNameLang.get(groupName);
                    // The entry is added into the map returned by translateBatch, which then
                    // becomes the group's lang.
                    groupLang.put("applicationName", (MultiLanguageDTO) application.getLang().get("name"));
                    instructionSet.setLang(groupLang);
                    groupSort = groupSort+1;
                    instructionSet.setSort(groupSort);

                    instructionSet.setIntentions(buildIntentions(intentionVos,0,intentionLang,relationNameLang));
                    instructionSetDao.insertOne(instructionSet);
                }
            }
        }catch (IOException e){
            log.error(e.getMessage());
            throw new RuntimeException(e);
        }

        return "success";
    }

    /**
     * Builds intentions from rows, with sort values continuing from intentionSort; a start of 3
     * with two rows gives 4 and 5. BeanUtils copies the same-named properties, including
     * relationValue and relationStatus filled by checkVos. The lang map is the translation of the
     * intention text, with the relation name translation merged into it when a relation name is
     * present. That map is the one held in intentionLang, so it is modified in place; checkVos
     * rejects repeated intention texts before this point.
     */
    private List<Intention> buildIntentions(List<InstructionSetExcelVo> intentionVos, int intentionSort, Map<String, Map<String, MultiLanguageDTO>> intentionLang, Map<String, Map<String, MultiLanguageDTO>> relationNameLang) {
        List<Intention> intentionList = new ArrayList<>();
        for (InstructionSetExcelVo excelVo : intentionVos) {
            Intention intention = new Intention();
            BeanUtils.copyProperties(excelVo,intention);
            Map<String, MultiLanguageDTO> lang = intentionLang.get(intention.getIntention());
            if(StringUtils.isNotEmpty(intention.getRelationName())){
                Map<String, MultiLanguageDTO> relation = relationNameLang.get(intention.getRelationName());
                lang.putAll(relation);
            }
            intention.setLang(lang);
            intentionSort = intentionSort+1;
            intention.setSort(intentionSort);
            intentionList.add(intention);
        }
        return intentionList;
    }

    /**
     * Runs every check on every row and appends each message to the value it concerns, so the
     * error workbook shows the reason next to the bad value. A row is added to errorList once,
     * however many checks it fails. Each row costs one instruction set query, plus one trigger
     * query when a relation type is present.
     */
    private void checkVos(List<InstructionSetExcelVo> list, List<InstructionSetExcelVo> errorList, String applicationCode) {

        // Counts each intention text across the file, ignoring null texts, and keeps only texts
        // seen more than once. If "open" appears on two rows, both rows are flagged below.
        Map<String, Long> nonUniqueIntentions = list.stream()
                .filter(vo -> vo.getIntention() != null)
                .collect(Collectors.groupingBy(InstructionSetExcelVo::getIntention, Collectors.counting()))
                .entrySet().stream()
                .filter(entry -> entry.getValue() > 1)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        for (InstructionSetExcelVo vo : list) {
            boolean addFlag = false;
            if (StringUtils.isEmpty(vo.getIntention())) {
                vo.setIntention(vo.getIntention() + "(指令话术不能为空)");
                addFlag = true;
            }
            if(vo.getIntention().length() > 50) {
                vo.setIntention(vo.getIntention() + "("+"指令话术不能超过50字符" + ")");
                addFlag = true;
            }
            Long nonUniqueCount = nonUniqueIntentions.get(vo.getIntention());
            if(Objects.nonNull(nonUniqueCount)) {
                vo.setIntention(vo.getIntention() + "("+"指令话术重复" + ")");
                addFlag = true;
            }
            // Flags a phrase that any group of the application already holds, not only the group
            // named on the row.
            Criteria criteria = Criteria.where("applicationCode").is(applicationCode);
            criteria.andOperator(Criteria.where("intentions").elemMatch(Criteria.where("intention").is(vo.getIntention())));
            InstructionSet one = instructionSetDao.getOne(new Query(criteria));
            if(Objects.nonNull(one)) {
                vo.setIntention(vo.getIntention() + "(指令话术数据库已存在)");
                addFlag = true;
            }

            if (StringUtils.isEmpty(vo.getIntentionGroupName())) {
                vo.setIntentionGroupName(vo.getIntentionGroupName() + "(分组不能为空)");
                addFlag = true;
            }

            if (vo.getIntentionGroupName().length() > 50) {
                vo.setIntentionGroupName(vo.getIntentionGroupName() + "(分组名称不能超过50字符)");
                addFlag = true;
            }
            // Relations are checked only when a relation type is given. Type 1 is looked up as a
            // scene trigger, and every other value as a metric trigger, by application, name and
            // view type.
            if (Objects.nonNull(vo.getRelationType())) {
                if (StringUtils.isEmpty(vo.getRelationName())) {
                    vo.setRelationName(vo.getRelationName() + "(关联指标或场景不能为空)");
                    addFlag = true;
                }

                if (vo.getRelationName().length() > 50) {
                    vo.setRelationName(vo.getRelationName() + "(关联指标或场景名称不能超过50字符)");
                    addFlag = true;
                }
                String viewType = vo.getRelationType() == 1 ? "scene" : "metric";
                Criteria c = Criteria.where("application").is(applicationCode).and("name").is(vo.getRelationName()).and("viewType").is(viewType);
                SceneTrigger sceneTrigger = sceneTriggerDao.findOne(new Query(c));
                if (Objects.isNull(sceneTrigger)) {
                    vo.setRelationName(vo.getRelationName() + "(关联指标或场景不存在)");
                    addFlag = true;
                }else {
                    // On a match, the row stores the trigger code as the relation value. The
                    // status is taken from basicInfo for scenes and from the metric section for
                    // metrics.
                    vo.setRelationValue(sceneTrigger.getCode());
                    Integer status = vo.getRelationType() == 1 ? sceneTrigger.getBasicInfo().getStatus() : sceneTrigger.getMetric().getStatus();
                    vo.setRelationStatus(status);
                }
            }
            if (addFlag) {
                errorList.add(vo);
            }
        }
    }

    /**
     * Per application, only triggers whose viewType is "scene" are used, and they are grouped by
     * their scene template's target name. Each trigger's intentions are stripped of empty texts,
     * de-duplicated by text, linked back to the trigger and numbered on from the group's current
     * maximum. Texts repeated across groups are then thinned so that a text seen in two new groups
     * survives in just one of them. Groups already stored are left untouched, so running the
     * migration again inserts nothing for them.
     */
    private void migrate(List<Application> apps){
        for (Application app : apps) {
            List<SceneTrigger> triggers = sceneTriggerDao.find(new Query(Criteria.where("application").is(app.getCode())));
            if(CollectionUtils.isEmpty(triggers)){
                log.info("应用没有场景或指标，code:{}",app.getCode());
                continue;
            }
            Map<String,List<Intention>> intentionMap = new HashMap<>();
            Map<String,MultiLanguageDTO> targetNameLang = new HashMap<>();
            Map<String,String> codeNameMap = new HashMap<>();
            for (SceneTrigger sceneTrigger : triggers) {
                if(!"scene".equals(sceneTrigger.getViewType())){
                    continue;
                }
                SceneTemp sceneTemp = sceneTrigger.getSceneTemp();
                String targetName = sceneTemp.getTargetName();
                // Maps the group name to the template's target id, which becomes
                // intentionGroupCode; when several triggers share a target name, the last one
                // processed wins.
                codeNameMap.put(targetName,sceneTemp.getTargetId());
                // The target name's localized value is resolved once per name. It comes from the
                // template's lang when present, otherwise from a fresh translation.
                MultiLanguageDTO multiLanguageDTO = targetNameLang.get(targetName);
                if(Objects.isNull(multiLanguageDTO)){
                    Map<String, MultiLanguageDTO> lang = sceneTemp.getLang();
                    MultiLanguageDTO target = new MultiLanguageDTO();
                    if(CollectionUtils.isEmpty(lang)){
                        Map<String, String> content = new HashMap<>();
                        content.put("targetName", targetName);
                        Map<String, MultiLanguageDTO> translateMultiLanguageDTO = translateService.getTranslateMultiLanguageDTO(content);
                        target = translateMultiLanguageDTO.get("targetName");
                    }else {
                        target = lang.get("targetName");
                    }
                    targetNameLang.put(targetName,target);
                }
                List<Intention> intentions = intentionMap.get(targetName);
                List<Intention> triggerIntentions = sceneTrigger.getIntentions();
                // The target name's code and lang are already recorded at this point, but no
                // intentions are added for this trigger.
                if(CollectionUtils.isEmpty(triggerIntentions)){
                    log.info("该应用没有配置指令：{}",app.getCode());
                    continue;
                }
                // removeIf changes the trigger's own intention list in memory; only the filtered
                // copy below is used afterwards.
                triggerIntentions.removeIf(e -> StringUtils.isEmpty(e.getIntention()));
                // toMap keeps the first intention for each text and collects into a HashMap, so
                // the values, and the sort numbers given to them, follow hash order of the texts.
                List<Intention> distinctIntentions = new ArrayList<>(triggerIntentions.stream()
                        .collect(Collectors.toMap(
                                Intention::getIntention,
                                Function.identity(),
                                (existing, replacement) -> existing)).values());
                // The first trigger seen for a target name starts that group's numbering at 1.
                if(CollectionUtils.isEmpty(intentions)){
                    int sort = 1;
                    for (Intention intention : distinctIntentions){
                        buildIntention(intention,sceneTrigger);
                        intention.setSort(sort++);
                    }
                    List<Intention> intentionList = new ArrayList<>(distinctIntentions);
                    intentionMap.put(targetName,intentionList);
                    continue;
                }
                // Later triggers of the same target name append to the list already in
                // intentionMap; that list is non-empty here, so get() always finds a maximum.
                Optional<Intention> maxSortIntention = intentions.stream()
                        .max(Comparator.comparingInt(Intention::getSort));
                Intention maxSort = maxSortIntention.get();
                int sort = maxSort.getSort();

                // continue numbering after the current maximum sort of the group
                for (Intention intention : distinctIntentions){
                    buildIntention(intention,sceneTrigger);
                    intention.setSort(++sort);
                }
                intentions.addAll(distinctIntentions);
            }
            // Applications whose scene triggers produced no intentions insert nothing.
            if(CollectionUtils.isEmpty(intentionMap)){
                continue;
            }
            // Counts each text over all groups of this application. A text kept once per trigger
            // can still appear in several groups, or twice in one group when two triggers share a
            // target name.
            Map<String, Long> intentionCountMap = intentionMap.values()
                    .stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.groupingBy(Intention::getIntention, Collectors.counting()));
            Map<String, Long> duplicates = intentionCountMap.entrySet()
                    .stream()
                    .filter(countEntry -> countEntry.getValue() > 1)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            log.info("应用：{}，分组：{}",app.getCode(),intentionMap);
            for (Map.Entry<String, List<Intention>> entry : intentionMap.entrySet()) {
                String groupName = entry.getKey();
                List<Intention> intentions = entry.getValue();
                // Only groups not yet stored are written; an existing group with this name is not
                // merged.
                InstructionSet instructionSet = instructionSetDao.getOne(new Query(Criteria.where("applicationCode").is(app.getCode()).and("intentionGroupName").is(groupName)));

                if(Objects.isNull(instructionSet)){
                    InstructionSet set = new InstructionSet();
                    set.setApplicationCode(app.getCode());
                    set.setApplicationName(app.getName());
                    set.setIntentionGroupName(groupName);
                    Map<String, MultiLanguageDTO> lang = new HashMap<>();
                    lang.put("applicationName", (MultiLanguageDTO) app.getLang().get("name"));
                    lang.put("intentionGroupName", targetNameLang.get(groupName));
                    set.setLang(lang);
                    // While a text's remaining count is above 1, the occurrence is dropped and the
                    // count lowered. With "stop" counted 2, the first new group reached loses it,
                    // and the next one keeps it. The shared duplicates map carries these counts
                    // from one group to the next.
                    Iterator<Intention> iterator = intentions.iterator();
                    while (iterator.hasNext()) {
                        Intention next = iterator.next();
                        Long duplicateCount = duplicates.get(next.getIntention());
                        if (Objects.nonNull(duplicateCount) && duplicateCount > 1) {
                            iterator.remove();
                            duplicates.put(next.getIntention(), duplicateCount - 1);
                        }
                    }
                    // A group whose intentions were all removed as duplicates is not created.
                    if(CollectionUtils.isEmpty(intentions)){
                        continue;
                    }
                    set.setIntentions(intentions);
                    set.setCode(CodeGenerateUtil.generateCode("I"));
                    set.setIntentionGroupCode(codeNameMap.get(groupName));
                    // Migration has no request user, so the creator is the fixed value "admin".
                    set.setCreateBy("admin");
                    set.setCreateDate(new Date());
                    Criteria criteria = Criteria.where("applicationCode").is(set.getApplicationCode());
                    Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC,"sort")).limit(1);
                    // Recomputed for each insert, so several groups created in one run get
                    // increasing sorts: max+1, then max+2.
                    InstructionSet biggestSort = instructionSetDao.getOne(query);
                    if(Objects.isNull(biggestSort)){
                        set.setSort(1);
                    }else {
                        set.setSort(biggestSort.getSort().intValue() + 1);
                    }
                    instructionSetDao.insertOne(set);
                    log.info("分组指令迁移成功：{}，appCode:{}",groupName,app.getCode());

                }

            }
        }


    }

    /**
     * Marks the intention as a scene relation (type 1) pointing at the trigger's code, name and
     * status. It also adds the trigger's localized name under "relationName" into the intention's
     * existing lang map, which must therefore be non-null.
     */
    private void buildIntention(Intention intention, SceneTrigger sceneTrigger) {
        intention.setRelationType(1);
        intention.setRelationValue(sceneTrigger.getCode());
        intention.setRelationName(sceneTrigger.getName());
        intention.setRelationStatus(sceneTrigger.getBasicInfo().getStatus());
        MultiLanguageDTO name = (MultiLanguageDTO) sceneTrigger.getLang().get("name");
        intention.getLang().put("relationName",name);
    }


}
