/*
 * Turns the pipe-separated tables produced for a GPT session into stored application data: one
 * DataDescription, one DataState per state row, one Task per task row with state maps derived from
 * the link table, an empty FlowGraph per task and, when project JSON is supplied, a mainline
 * Project plus a user Project per project entry. Row ids in the tables are table-local labels;
 * stateCodeMap turns state labels into generated codes, and the link rows tie states and tasks
 * together. Tasks are inserted before convertProject runs, because phases find tasks by querying
 * the stored tasks of the same session by name.
 */
package com.drarenor.athena.ai;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.ai.GptCharge;
import com.drarenor.athena.domain.ai.GptPhase;
import com.drarenor.athena.domain.ai.GptProject;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.ai.GPTConverterDto;
import com.drarenor.athena.enums.GPTKeyEnum;
import com.drarenor.athena.enums.GPTModeEnum;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.domain.task.DataStateDto;
import com.drarenor.athena.mongodb.domain.task.Identity;
import com.drarenor.athena.mongodb.domain.task.Phase;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.StateMap;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.domain.task.UserDefinition;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.task.ProjectService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class DtdConverter implements GPTConverter {

    @Autowired
    private DataService dataService;
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    @Autowired
    private ProjectService projectService;

    /**
     * Identifies this converter as the handler for GPTModeEnum.PARSE_DTD.
     */
    @Override
    public GPTModeEnum mode() {
        return GPTModeEnum.PARSE_DTD;
    }

    @Override
    public void convert(GPTConverterDto gptConverterDto) {
        Map<GPTKeyEnum, String> map = gptConverterDto.getKeyContentMap();
        // Unpacks the four GPT answers from the key map. The project text may be blank or absent
        // because the other convert checks it with isNotBlank, while the other three strings are
        // used directly.
        this.convert(gptConverterDto.getAppCode(),
                gptConverterDto.getSessionId(),
                map.get(GPTKeyEnum.DTD_DATASTATE_PARSE_PRD),
                map.get(GPTKeyEnum.DTD_TASK_PARSE_PRD),
                map.get(GPTKeyEnum.DTD_LINKS_PARSE_PRD),
                map.get(GPTKeyEnum.DTD_PROJECT_PARSE_PRD));
    }

    /**
     * Steps run in a fixed order: the description first, so its code can be attached to states;
     * states before tasks, so link labels resolve to state codes; tasks and their flow graphs
     * before projects, so phases can look tasks up by name.
     */
    public void convert(String application, String gptSessionId, String dataStateStr, String taskStr, String linkStr, String projectStr) {
        // Every DataState and the init and end DataStateDto built later carry this code back to
        // the one DataDescription.
        String dataCode = IdUtil.fastSimpleUUID();
        DataDescription dataDescription = new DataDescription();
        dataDescription.setCode(dataCode);
        dataDescription.setName("数据描述");
        dataDescription.setApplication(application);
        dataDescription.setGroupCode(application);
        mongoMultiVersionsRepositoryDecorator.insert(dataDescription);

        //保存数据状态
        dataStateStr = dataStateStr.replaceAll("\r","").trim();
        // Row 0 is a header and is skipped by starting at 1; each later row is id|name, for
        // example S1|name, where the id is a table-local label and the name becomes the DataState
        // name.
        String[] dataStateLines = dataStateStr.split("\n");
        // Both maps are keyed by the table-local state id: stateCodeMap gives the generated UUID
        // code and stateNameMap the display name. A repeated id keeps only the last row's values
        // in the maps, although every row is still saved as its own DataState.
        Map<String, String> stateCodeMap = new HashMap<>();
        Map<String, String> stateNameMap = new HashMap<>();
        for (int i = 1; i < dataStateLines.length; i++) {
            DataState dataState = new DataState();
            String[] fields = dataStateLines[i].split("\\|");
            String code = IdUtil.fastSimpleUUID();
            stateCodeMap.put(fields[0], code);
            stateNameMap.put(fields[0], fields[1]);
            dataState.setCode(code);
            dataState.setName(fields[1]);
            dataState.setGroupCode(application);
            dataState.setDataCode(dataCode);
            dataState.setTenantId("SYSTEM");
            dataState.setPriority(0);
            dataState.setApplication(application);
            dataState.setGptSessionId(gptSessionId);
            dataService.saveDataState(dataState);
        }
        linkStr = linkStr.replaceAll("\r","").trim();
        // Link rows are start|end, and each end is either a state label or a task label: a
        // state-to-task row marks an input of that task, and a task-to-state row marks an output.
        String[] linkLines = linkStr.split("\n");
        List<JSONObject> linkList = new ArrayList<>();
        //解析link关系
        for (int i = 1; i < linkLines.length; i++) {
            JSONObject link = new JSONObject();
            String[] fields = linkLines[i].split("\\|");
            link.put("start", fields[0]);
            link.put("end", fields[1]);
            linkList.add(link);
        }
        taskStr = taskStr.replaceAll("\r","").trim();
        String[] taskLines = taskStr.split("\n");
        //保存任务数据
        List<Task> taskList = new ArrayList<>();
        Map<String, String> taskCodeMap = new HashMap<>();
        // Task rows are id|name|type; the type column picks the execution settings through
        // setTaskType.
        for (int i = 1; i < taskLines.length; i++) {
            Task task = new Task();
            String[] fields = taskLines[i].split("\\|");
            String taskType = fields[2];
            setTaskType(task, taskType);
            // Produces codes such as crm_task_ followed by eight random digits for application
            // crm.
            String code = application+"_task_"+RandomUtil.randomNumbers(8);
            taskCodeMap.put(fields[0], code);
            task.setCode(code);
            task.setGptSessionId(gptSessionId);
            task.setName(fields[1]);
            task.setApplication(application);
            task.setGroupCode(application);
            List<StateMap> stateMapList = new ArrayList<>();
            // A StateMap is built for each link that ends at this task. For example, links S1|T1,
            // S2|T1 and T1|S3 give T1 two StateMaps, one with input S1's code and one with input
            // S2's, each carrying S3's code as output.
            for (JSONObject jsonObject : linkList) {
                String start = jsonObject.getString("start");
                String end = jsonObject.getString("end");
                // 输入
                if (end.equals(fields[0])) {
                    StateMap stateMap = new StateMap();
                    stateMap.setInput(stateCodeMap.get(start));
                    // 讲输出数据状态加到list
                    Map<String, String> output = stateMap.getOutput();
                    // Collects every state this task links to as an output, so all of the task's
                    // StateMaps share the same output set.
                    linkList.stream().filter(link -> link.getString("start").equals(fields[0])).forEach(link -> {
                        // The key is end plus eight random characters, so each output gets its own
                        // key; the value is the generated state code.
                        output.put("end"+RandomUtil.randomString(8), stateCodeMap.get(link.getString("end")));
                    });
                    stateMap.setOutput(output);
                    stateMapList.add(stateMap);
                }
            }
            // A task with no incoming link gets an empty StateMap list.
            task.setStateMaps(stateMapList);
            taskList.add(task);
        }
        //存数据库
        for (Task task : taskList) {
            //补充默认字段
            task.setApplication(application);
            task.setGroupCode(application);
            task.setTenantId("SYSTEM");
            // The flow code equals the task code, which is also the code of the FlowGraph saved
            // just below; FlowConverter follows task.flowCode to reach this graph.
            task.setFlowCode(task.getCode());
            mongoMultiVersionsRepositoryDecorator.insert(task);

            // 保存默认流程图
            saveFlowGraph(application, task);
        }

        // The raw line arrays are passed on because getState classifies states and tasks again
        // from the original rows.
        if (StrUtil.isNotBlank(projectStr)) {
            convertProject(application, gptSessionId, projectStr, taskLines, dataStateLines, linkLines, stateCodeMap, stateNameMap, dataCode);
        }
    }

    /**
     * Stores a placeholder graph with empty node, link and variable lists under the task's code,
     * ready to be filled by FlowConverter.
     */
    private void saveFlowGraph(String application, Task task) {
        FlowGraph flowGraph = new FlowGraph();
        flowGraph.setCode(task.getCode());
        flowGraph.setNodes(new ArrayList<>());
        flowGraph.setLinks(new ArrayList<>());
        flowGraph.setInputVariables(new ArrayList<>());
        flowGraph.setOutputVariables(new ArrayList<>());
        flowGraph.setTenantId("SYSTEM");
        flowGraph.setApplication(application);

        mongoMultiVersionsRepositoryDecorator.insert(flowGraph);
    }

    /**
     * Maps the task-type column to execute type, category, pattern and type; for example audit
     * gives manual, APPROVAL, BUSINESS and approve. Every listed case sets pattern BUSINESS.
     */
    private void setTaskType(Task task, String taskType) {
        switch (taskType) {
            case "auto":
                task.setExecuteType("auto");
                task.setCategory("PROCESS");
                task.setPattern("BUSINESS");
                task.setType("business");
                break;
            case "audit":
                task.setExecuteType("manual");
                task.setCategory("APPROVAL");
                task.setPattern("BUSINESS");
                task.setType("approve");
                break;
            case "wait":
                task.setExecuteType("auto");
                task.setCategory("PROCESS");
                task.setPattern("BUSINESS");
                task.setType("wait");
                break;
            case "exception":
                task.setExecuteType("manual");
                task.setCategory("SOLVE");
                task.setPattern("BUSINESS");
                task.setType("solve");
                break;
            case "reply":
                task.setExecuteType("manual");
                task.setCategory("REPLY");
                task.setPattern("BUSINESS");
                task.setType("business");
                break;
            case "form":
                task.setExecuteType("manual");
                task.setCategory("DATA_ENTRY");
                task.setPattern("BUSINESS");
                task.setType("business");
                break;
            case "user":
                task.setExecuteType("manual");
                task.setCategory("PROCESS");
                task.setPattern("BUSINESS");
                task.setType("business");
                break;
            case "assist":
                task.setExecuteType("auto");
                task.setCategory("PROCESS");
                task.setPattern("BUSINESS");
                task.setType("assist");
                break;
            // An unrecognised type leaves all four fields as they were on the new Task.
            default:
                break;
        }
    }

    /**
     * Parses the project JSON and, for each project entry, stores a mainline Project and a user
     * Project that points back to it, then asks ProjectService to update mainline tasks for each
     * code.
     */
    public void convertProject(String application, String gptSessionId, String projectStr, String[] taskLines, String[] dataStateLines, String[] linkLines,
                               Map<String, String> stateCodeMap, Map<String, String> stateNameMap, String dataCode) {
        // Removes the <json> wrapper tags so the remainder parses as a JSON object whose project
        // array lists the GptProject entries.
        projectStr = projectStr.replaceAll("<json>", "").replaceAll("</json>","");
        JSONObject jsonObject = JSON.parseObject(projectStr);
        List<GptProject> gptProjects = jsonObject.getJSONArray("project").toJavaList(GptProject.class);
        // The init and end states are recomputed from the same tables on every pass, so all
        // project entries get the same pair.
        for (GptProject gptProject : gptProjects) {
            //处理起始状态和结束状态
            Map<String, DataStateDto> stateMap = convertInitAndEnd(taskLines, dataStateLines, linkLines, stateCodeMap, stateNameMap, dataCode);

            // 创建主线任务
            Project mainlineProject = new Project();
            // For application crm this gives crm_mainline followed by five random letters or
            // digits.
            String mainlineProjectCode = application + "_mainline"+ RandomUtil.randomString(5);
            mainlineProject.setApplication(application);
            mainlineProject.setExecuteType("mainline");
            mainlineProject.setManualAble(false);
            mainlineProject.setTenantId("SYSTEM");
            mainlineProject.setGroupCode(application);
            mainlineProject.setCode(mainlineProjectCode);
            mainlineProject.setName(gptProject.getName());
            mainlineProject.setType("BUSINESS");
            mainlineProject.setDescription(gptProject.getName());
            // Must come after setName, because setLang copies the current name into the language
            // map.
            setLang(mainlineProject);
            // init and end come from the map keys built by convertInitAndEnd and are converted to
            // DataStateDto through BeanUtil.toBean.
            mainlineProject.setInit(BeanUtil.toBean(stateMap.get("init"), DataStateDto.class));
            mainlineProject.setEnd(BeanUtil.toBean(stateMap.get("end"), DataStateDto.class));
            mongoMultiVersionsRepositoryDecorator.insert(mainlineProject);
            // Runs right after the insert, passing only the new project's code.
            projectService.updateProjectMainlineTasks(mainlineProject.getCode());

            // 处理项目阶段
            List<Phase> phaseList = convertPhases(gptSessionId, gptProject);

            // 处理项目责任人和信息来源
            UserDefinition userDefinition = convertCharge(gptProject);
            // The phases, person in charge and source are built only for the user project; the
            // mainline project gets none of them.
            Map<String, Object> source = convertSource(gptProject);

            Project project = new Project();
            // The user project is identified by a plain UUID, unlike the prefixed mainline code.
            project.setCode(IdUtil.fastSimpleUUID());
            project.setExecuteType("user");
            project.setSourceName("source");
            project.setSourceEntityName("sourceEntity");
            project.setDueDateName("dueDate");
            project.setName(gptProject.getName());
            project.setGptSessionId(gptSessionId);
            project.setApplication(application);
            project.setInit(BeanUtil.toBean(stateMap.get("init"), DataStateDto.class));
            project.setEnd(BeanUtil.toBean(stateMap.get("end"), DataStateDto.class));
            project.setPhases(phaseList);
            project.setPersonInCharge(userDefinition);
            project.setSourceDetailAction(source);
            project.setTenantId("SYSTEM");
            // Links the user project to the mainline project stored above in this same loop pass.
            project.setPrimaryProjectCode(mainlineProjectCode);
            setLang(project);
            mongoMultiVersionsRepositoryDecorator.insert(project);
            projectService.updateProjectMainlineTasks(project.getCode());
        }
    }

    /**
     * Fills zh_CN and zh_TW with the project's name for both the name and description keys.
     */
    private void setLang(Project project) {
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_CN(project.getName());
        multiLanguageDTO.setZh_TW(project.getName());
        lang.put("name", multiLanguageDTO);
        // The same DTO is stored under both keys, so the description text in both locales equals
        // the name.
        lang.put("description", multiLanguageDTO);
        project.setLang(lang);
    }

    /**
     * Picks the first start state and the first end state found by getState and wraps each, with
     * its generated code, name and dataCode, in a DataStateDto.
     */
    private Map<String, DataStateDto> convertInitAndEnd(String[] taskLines, String[] dataStateLines, String[] linkLines,
                                                        Map<String, String> stateCodeMap, Map<String, String> stateNameMap, String dataCode) {
        Map<String, List<String>> state = getState(taskLines, dataStateLines, linkLines);
        List<String> start = state.get("start");
        List<String> end = state.get("end");

        // Requires at least one start and one end state, otherwise get(0) throws
        // IndexOutOfBoundsException; candidates follow the order of the data-state rows.
        String initStateCode = stateCodeMap.get(start.get(0));
        String endStateCode = stateCodeMap.get(end.get(0));
        String initStateName = stateNameMap.get(start.get(0));
        String endStateName = stateNameMap.get(end.get(0));

        DataStateDto init = new DataStateDto();
        init.setName(initStateName);
        init.setCode(initStateCode);
        init.setDataCode(dataCode);

        DataStateDto end1 = new DataStateDto();
        end1.setName(endStateName);
        end1.setCode(endStateCode);
        end1.setDataCode(dataCode);

        // The keys init and end are the ones convertProject reads.
        return MapUtil.builder("init", init).put("end", end1).build();
    }

    /**
     * A start state feeds some task but is produced by none; an end state is produced by some task
     * but feeds none. With links S1|T1, T1|S2, S2|T2 and T2|S3, S1 is the start, S3 is the end and
     * S2 is neither.
     */
    private Map<String, List<String>> getState(String[] taskLines, String[] dataStateLines, String[] linkLines) {
        // The first field of each line is taken as its id; these id lists decide whether a link
        // begins at a task or at a state.
        List<String> taskCodes = Arrays.stream(taskLines).map(taskLine -> taskLine.split("\\|")[0]).collect(Collectors.toList());
        List<String> dataStateCodes = Arrays.stream(dataStateLines).map(dataStateLine -> dataStateLine.split("\\|")[0]).collect(Collectors.toList());
        // link的start是任务
        List<String> task2State = Arrays.stream(linkLines).filter(line -> {
            String start = line.split("\\|")[0];
            return taskCodes.contains(start);
        }).collect(Collectors.toList());
        // link的start是数据状态, 即link的end是任务
        List<String> state2Task = Arrays.stream(linkLines).filter(line -> {
            String start = line.split("\\|")[0];
            return dataStateCodes.contains(start);
        }).collect(Collectors.toList());
        List<String> start = new ArrayList<>();
        List<String> end = new ArrayList<>();
        for (String dataStateCode : dataStateCodes) {
            // containsStr matches a whole field of the raw link line, so the id may appear
            // in either column.
            if (containsStr(state2Task, dataStateCode) && !containsStr(task2State, dataStateCode)) {
                start.add(dataStateCode);
            }
            if (containsStr(task2State, dataStateCode) && !containsStr(state2Task, dataStateCode)) {
                end.add(dataStateCode);
            }
        }

        return MapUtil.builder("start", start).put("end", end).build();
    }

    /**
     * Wraps the project's source_api value under the single key actionId.
     */
    private Map<String, Object> convertSource(GptProject gptProject) {
        String source_api = gptProject.getSource_api();
        Map<String, Object> source = new HashMap<>();
        source.put("actionId", source_api);
        return source;
    }

    /**
     * Turns each charge entry into an Identity with its type and value and a fixed performer name;
     * an empty charge list gives a definition with no identities.
     */
    private UserDefinition convertCharge(GptProject gptProject) {
        UserDefinition userDefinition = new UserDefinition();
        userDefinition.setChoosePolicy("single");
        List<Identity> identities = new ArrayList<>();
        List<GptCharge> charge = gptProject.getCharge();
        for (GptCharge gptCharge : charge) {
            String charge_type = gptCharge.getCharge_type();
            String charge_value = gptCharge.getCharge_value();

            Identity identity = new Identity();
            identity.setPerformerType(charge_type);
            identity.setPerformerValue(charge_value);
            identity.setPerformerName("当责者");
            identities.add(identity);
        }
        userDefinition.setIdentities(identities);
        return userDefinition;
    }

    /**
     * Gives each phase a fresh UUID code and resolves its task names to the codes of the tasks
     * saved in convert.
     */
    private List<Phase> convertPhases(String gptSessionId, GptProject gptProject) {
        List<GptPhase> phases = gptProject.getPhases();
        List<Phase> phaseList = phases.stream().map(phase -> {
            Phase p = new Phase();
            p.setCode(IdUtil.fastSimpleUUID());
            p.setName(phase.getName());
            List<String> taskCodes = new ArrayList<>();
            List<String> tasks = phase.getTasks();
            for (String task : tasks) {
                // Matches on both session id and name, so tasks from other sessions with the same
                // name are not picked; a name with no match is dropped from the phase.
                Task taskJSON = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("gptSessionId").is(gptSessionId).and("name").is(task)), "task", Task.class);
                if (taskJSON != null) {
                    taskCodes.add(taskJSON.getCode());
                }
            }
            p.setTaskCodes(taskCodes);
            return p;
        }).collect(Collectors.toList());
        return phaseList;
    }

    /**
     * Tests for a whole field, not for a substring.
     */
    private Boolean containsStr(List<String> list, String str) {
        // Each line is split on | and compared field by field, so S1 does not match a line holding
        // S10.
        return list.stream().filter(line -> Arrays.asList(line.split("\\|")).contains(str)).findAny().isPresent();
    }
}
