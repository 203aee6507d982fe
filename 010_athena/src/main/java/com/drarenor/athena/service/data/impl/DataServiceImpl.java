/*
 * Stores data groups, data descriptions, data states, feature sets and decision models in MongoDB,
 * and builds read views over them. Saves are upserts keyed by code, and each write queues an entry
 * through RecordCommitLocal; deletes and data-group writes also queue one through CommitLocal.
 * Deletes cascade from group to descriptions to states and feature sets. They throw a
 * BusinessException when a task in the same application still points at a state, a feature set or
 * a feature. The remaining methods copy process end-node outputs into data-state variables, push
 * variables into processes, and describe the field structure of an API action response or a
 * page-design model.
 */
package com.drarenor.athena.service.data.impl;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.enums.IdTypeRnum;
import com.drarenor.athena.config.enums.TreeNodeTypeEnum;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationRelationMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.SysActionMetaDataMongoDao;
import com.drarenor.athena.dao.mongodao.asset.AssetMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataDescriptionMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataFeatureSetMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataStateMongoDao;
import com.drarenor.athena.dao.mongodao.data.DecisionMongoDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.dto.TreeDto;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.asset.AssetTaskCategoryDto;
import com.drarenor.athena.dto.data.ApiModelDataDescVO;
import com.drarenor.athena.dto.data.ApiModelDataStateVO;
import com.drarenor.athena.dto.data.ApiModelDataStructVO;
import com.drarenor.athena.dto.data.DataDescriptionAndStateDto;
import com.drarenor.athena.dto.data.QueryApiModelFieldDto;
import com.drarenor.athena.dto.data.QueryDataStateDto;
import com.drarenor.athena.dto.data.QueryDataStateVo;
import com.drarenor.athena.dto.data.SaveBigTVariableToDataDto;
import com.drarenor.athena.dto.data.SaveVariableToProcessDto;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataFeatureSet;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.data.DataStateVo;
import com.drarenor.athena.mongodb.domain.data.Decision;
import com.drarenor.athena.mongodb.domain.data.Feature;
import com.drarenor.athena.mongodb.domain.mechanism.MechanismGroup;
import com.drarenor.athena.mongodb.domain.process.CustomVariable;
import com.drarenor.athena.mongodb.domain.process.DataMappingFields;
import com.drarenor.athena.mongodb.domain.process.EndOutput;
import com.drarenor.athena.mongodb.domain.process.ProcessConfigNode;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.domain.task.TaskDataFeature;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.proxy.TemplateService;
import com.drarenor.athena.service.application.ApplicationRelationService;
import com.drarenor.athena.service.asset.AssetCenter;
import com.drarenor.athena.service.asset.AssetService;
import com.drarenor.athena.service.base.impl.BaseServiceImpl;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.mechanism.MechanismGroupService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.GenerateUUID;
import com.drarenor.athena.utils.PatternUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.Tree.TreeUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.mongodb.client.result.DeleteResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Spring service bean for the data layer. It keeps no state across calls beyond its injected DAOs
 * and services, and reads version, branch and status values from CurThreadInfoUtils on every call
 * that needs them.
 */
@Slf4j
@Service
public class DataServiceImpl implements DataService {
	@Autowired
	private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

	@Qualifier("baseServiceImpl")
	@Autowired
	protected BaseServiceImpl baseService;

	@Autowired
	private MechanismGroupService mechanismGroupService;

	@Autowired
	private ApplicationRelationService applicationRelationService;

	@Autowired
	private TaskMongoDao taskMongoDao;

	@Autowired
	private TemplateService templateService;
	/**
	 * These two DAOs are injected through the setters below rather than by field injection. Both
	 * are used only by the decision-model helpers.
	 */
	private DecisionMongoDao decisionMongoDao;
	private ApplicationRelationMongoDao applicationRelationMongoDao;
	@Autowired
	public void setApplicationRelationMongoDao(ApplicationRelationMongoDao applicationRelationMongoDao){
		this.applicationRelationMongoDao = applicationRelationMongoDao;
	}

	@Autowired
	public void setDecisionMongoDao(DecisionMongoDao decisionMongoDao){
		this.decisionMongoDao = decisionMongoDao;
	}

	@Autowired
	private AssetService assetService;

	@Autowired
	private AssetMongoDao assetMongoDao;

	@Autowired
	private AssetCenter assetCenter;

	@Autowired
	private DataStateMongoDao dataStateMongoDao;

	@Autowired
	private DataDescriptionMongoDao dataDescriptionMongoDao;

	@Autowired
	private DataFeatureSetMongoDao dataFeatureSetMongoDao;

	@Autowired
	private DataGroupMongoDao dataGroupMongoDao;

	@Autowired
	private ProcessMongoDao processMongoDao;

	@Autowired
	private ActionMetadataMongoDao actionMetadataMongoDao;

	@Autowired
	private SysActionMetaDataMongoDao sysActionMetaDataMongoDao;

	@Autowired
	private PageDesignModelDao pageDesignModelDao;

	/**
	 * Default tenantId written into states, descriptions and feature sets whose tenantId is empty
	 * before they are saved.
	 */
	protected final String SYSTEM_TENANT = "SYSTEM";


	@Override
	public DataState findDataStateByCode(String code) {
		Query query = new Query();
		query.addCriteria(Criteria.where("code").is(code));
		return dataStateMongoDao.findOne(query);
	}

	@Override
	public List<DataState> findDataStateByDataCode(String dataCode) {
		Query query = new Query();
		query.addCriteria(Criteria.where("dataCode").is(dataCode));
		return dataStateMongoDao.find(query);
	}

	/**
	 * needJudgeRelaTask is unboxed, so it must not be null. When it is true and the state exists,
	 * the method refuses to delete a state that any task of the state's application uses as an
	 * input or output. It returns the number of Mongo documents removed, which is 0 when the code
	 * is unknown.
	 */
	@GitLabCommit
	@OperationRecordCommit
	@Override
	public int deleteDataStateByCode(String code,Boolean needJudgeRelaTask) {
		Query query = new Query();
		query.addCriteria(Criteria.where("code").is(code));
		DataState dataState = dataStateMongoDao.findOne(query);
		// The task check needs the stored record, because the state's application and name come
		// from it. Without the record there is nothing to check and the delete simply matches
		// nothing.
		if (needJudgeRelaTask && dataState != null){
			Map<String, String> stateCodeName = new HashMap<>();
			stateCodeName.put(code, dataState.getName());
			Set<String> stateNames = existDataStateRelatedTask(stateCodeName, dataState.getApplication());
			if (!CollectionUtils.isEmpty(stateNames)) {
				throw new BusinessException("The current data state has associated tasks, deletion failed!");
			}
		}

		// Runs even when findOne returned null. In that case the delete matches no document and
		// the count is 0.
		DeleteResult re = dataStateMongoDao.deleteByCode(query);
		if (dataState != null) {
			// The commit and operation entries are queued only for a state that really existed, so
			// an unknown code leaves no trace.
			CommitLocal.add(new CommitWrapper(dataState, dataState.getApplication(), "dataState", DBType.MONGO, ActionType.DELETE));
			RecordCommitLocal.add(new OperationRecordWrapper(dataState.getApplication(), "dataState", JSON.parseObject(JSON.toJSONString(dataState)), "delete"));
		}
		// DeleteResult reports a long. It is converted through its decimal string, so a count of 3
		// becomes the int 3.
		return Integer.parseInt(String.valueOf(re.getDeletedCount()));
	}

	/**
	 * Upsert by code. On update, every readable property of the incoming object, including nulls,
	 * is copied onto the stored record, except skillCode, objectId, createBy and createDate, which
	 * keep their stored values.
	 */
	@GitLabCommit
	@OperationRecordCommit
	@Override
	public DataState saveDataState(DataState dataState) {
		// Returns a new object built by a JSON round trip with groupCode and tenantId filled in,
		// so the caller's instance is not the one that gets saved.
		dataState = addTenantIdAndDataGroup(dataState, DataState.class);
		DataState dataState1 = dataStateMongoDao.selectByCode(dataState.getCode());
		if (dataState1 == null) {
			// Clears any objectId sent by the client, so the insert gets a fresh id instead of
			// colliding with an existing document.
			dataState.setObjectId(null);
			dataStateMongoDao.insert(dataState);
			RecordCommitLocal.add(new OperationRecordWrapper(dataState.getApplication(), "dataState", JSON.parseObject(JSON.toJSONString(dataState)), "create"));
			return dataState;
		}
		// Copies onto the loaded record rather than saving the incoming object, so that the
		// excluded audit fields survive the save.
		BeanUtils.copyProperties(dataState, dataState1, new String[]{"skillCode", "objectId", "createBy", "createDate"});
		dataStateMongoDao.save(dataState1);
		RecordCommitLocal.add(new OperationRecordWrapper(dataState1.getApplication(), "dataState", JSON.parseObject(JSON.toJSONString(dataState1)), "update"));
		return dataState1;
	}

	private void checkVariable(DataState dataState) {
		JSONArray variables = dataState.getVariables();
		if(!CollectionUtils.isEmpty(variables)){
			Set<String> keySet = new HashSet<>();
			for (int i = 0; i < variables.size(); i++) {
				String key = variables.getJSONObject(i).getString("key");
				if (!keySet.add(key)) {
					throw new BusinessException("json数组存在重复的 key: " + key);
				}
			}
		}
	}

	/**
	 * Returns the application's own states followed by the states of DTD assets the application
	 * references. Duplicates between the two parts are not removed.
	 */
	@Override
	public List<DataState> findDataStatesByApplication(String application) {
		Query query = new Query();
		query.addCriteria(Criteria.where("application").is(application));
		List<DataState> dataStates = dataStateMongoDao.find(query);
		// 获取引用资料状态
		buildRefList(application, dataStates);
		return dataStates;
	}


	/**
	 * Fetches the DTD assets referenced by the application for the current ADP version and branch
	 * key. It converts every data state of the published and draft assets into a DataState by
	 * copying same-named properties, then appends them to the caller's list, so that list must be
	 * mutable.
	 */
	private void buildRefList(String application, List<DataState> dataStates) {
		//获取application引用的DTD资产
		AssetTaskCategoryDto refDTDAllAsset = assetCenter.getRefDTDAllAsset(application, CurThreadInfoUtils.getAdpVersion(), CurThreadInfoUtils.getBranchKey());
		//引用的数据状态集合
		List<DataState> refDataStateCodes = new ArrayList<>();
		//已上架DTD集合、草稿DTD集合
		List<DataDescriptionAndStateDto> effectDataDescriptionAndStateDto = refDTDAllAsset.getEffectDataDescriptionAndStateDto();
		List<DataDescriptionAndStateDto> draftDataDescriptionAndStateDto = refDTDAllAsset.getDraftDataDescriptionAndStateDto();
		// Appends the draft list into the published list in place, so one loop covers both.
		effectDataDescriptionAndStateDto.addAll(draftDataDescriptionAndStateDto);

		for (DataDescriptionAndStateDto dataDescriptionMongoDao : effectDataDescriptionAndStateDto) {
			//获取单个DTD下的数据状态
			List<DataStateVo> dataStateList = dataDescriptionMongoDao.getDataStateList();
			if (!CollectionUtils.isEmpty(dataStateList)) {
				dataStateList.forEach(data -> {
					DataState dataState = new DataState();
					// Only properties whose names and types match between DataStateVo and
					// DataState are carried over, and the rest stay at their defaults.
					BeanUtils.copyProperties(data, dataState);
					refDataStateCodes.add(dataState);
				});
			}
		}

		// Referenced states are appended after the application's own states, so the caller sees
		// its own states first.
		dataStates.addAll(refDataStateCodes);
	}

	@Override
	public DataDescription findDataDescriptionByCode(String code) {
		Query query = new Query();
		query.addCriteria(Criteria.where("code").is(code));
		return dataDescriptionMongoDao.findOne(query);
	}

	@Override
	public List<DataDescription> findDataDescriptionByGroupCode(String groupCode) {
		Query query = new Query();
		query.addCriteria(Criteria.where("groupCode").is(groupCode));
		return dataDescriptionMongoDao.find(query);
	}

	/**
	 * Deletes one description with its states and feature sets. When flag is true, it first
	 * requires edit permission on the description's application, checked through the ":*" template
	 * pattern. The feature-set reference check always runs when the description exists, whatever
	 * needJudgeRelaTask says. The method always returns 1.
	 */
	@GitLabCommit
	@OperationRecordCommit
	@Override
	public int deleteDataDescriptionByCode(String code,Boolean needJudgeRelaTask, Boolean flag) {
		DataDescription dataDescription = dataDescriptionMongoDao.getDataDescriptionByCode(code);
		// flag is unboxed and must not be null. The check is skipped when the description does not
		// exist.
		if(flag && dataDescription != null){
			//校验编辑权限
			templateService.validateAuthWithTemplate(dataDescription.getApplication(),new String[] {":*"},"application");
		}

		// The states are collected before anything is deleted, because they are found by their
		// dataCode and are removed at the end of this method.
		Map<String, String> stateCodes = findDataDescriptionRelaStateCodes(code);
		// Fails with the names of the states that tasks use, for example "Draft,Done data state
		// under current data description has associated tasks, deletion failed!".
		if (needJudgeRelaTask && dataDescription != null) {
			Set<String> stateNames = existDataStateRelatedTask(stateCodes, dataDescription.getApplication());
			if (!CollectionUtils.isEmpty(stateNames)) {
				String nameStr = String.join(",", stateNames);
				String msg = nameStr + " data state under current data description has associated tasks, deletion failed!";
				throw new BusinessException(msg);
			}
		}
		// Feature sets are looked up by dataCode. existRelatedTaskOrDsWithDf throws if any state
		// of this same description, or any task of the application, still references one of these
		// sets.
		List<DataFeatureSet> dfList = dataFeatureSetMongoDao.find(QueryUtils.findByDataCode(code));
		if (CollUtil.isNotEmpty(dfList) && dataDescription != null) {
			List<String> dfCodes = dfList.stream().map(df -> df.getCode()).collect(Collectors.toList());
			existRelatedTaskOrDsWithDf(dfCodes, code, dataDescription.getApplication());
		}
		// Only the description document itself is removed here. Its states and feature sets follow
		// below.
		if (dataDescription != null) {
			dataDescriptionMongoDao.delete(dataDescription);
			CommitLocal.add(new CommitWrapper(dataDescription, dataDescription.getApplication(), "dataDescription", DBType.MONGO, ActionType.DELETE));
			RecordCommitLocal.add(new OperationRecordWrapper(dataDescription.getApplication(), "dataDescription", JSON.parseObject(JSON.toJSONString(dataDescription)), "delete"));
		}
		// 删除key为code的资料状态
		Set<String> stateCodeList = stateCodes.keySet();
		// needJudgeRelaTask is false here because the states were already checked above. Repeating
		// the check per state would only reload the task list each time.
		stateCodeList.forEach(sc ->{
			deleteDataStateByCode(sc,false);
		});

		if (CollUtil.isNotEmpty(dfList)) {
			// 删除key为code的资料特征值
			dfList.forEach(df -> {
				deleteDataFeatureSet(df.getCode());
			});
		}
		// The result is a fixed 1, whether or not the description existed.
		return 1;
	}

	/**
	 * Same upsert pattern as saveDataState. Here the objectId is not cleared before insert, and
	 * skillCode, objectId, createBy and createDate survive an update.
	 */
	@GitLabCommit
	@OperationRecordCommit
	@Override
	public DataDescription saveDataDescription(DataDescription dataDescription) {
		dataDescription = addTenantIdAndDataGroup(dataDescription, DataDescription.class);
		DataDescription dataDescription1 = dataDescriptionMongoDao.getDataDescriptionByCode(dataDescription.getCode());
		if (dataDescription1 == null) {
			// Only an operation record is queued for a create or an update. No CommitLocal entry
			// is added on this path.
			dataDescriptionMongoDao.insert(dataDescription);
			RecordCommitLocal.add(new OperationRecordWrapper(dataDescription.getApplication(), "dataDescription", JSON.parseObject(JSON.toJSONString(dataDescription)), "create"));
			return dataDescription;
		}
		BeanUtils.copyProperties(dataDescription, dataDescription1, new String[]{"skillCode", "objectId", "createBy", "createDate"});
		dataDescriptionMongoDao.save(dataDescription1);
		RecordCommitLocal.add(new OperationRecordWrapper(dataDescription1.getApplication(), "dataDescription", JSON.parseObject(JSON.toJSONString(dataDescription1)), "update"));
		return dataDescription1;
	}

	@Override
	public DataGroup findDataGroupByCode(String code) {
		Query query = new Query();
		query.addCriteria(Criteria.where("code").is(code));
		return dataGroupMongoDao.findOne(query);
	}

	@Override
	public List<DataGroup> findAllDataGroupByApplication(String application) {
		Query query = new Query();
		query.addCriteria(Criteria.where("application").is(application));
		return dataGroupMongoDao.find(query);
	}

	/**
	 * Deletes a group together with every description whose groupCode equals the code. If the
	 * group does not exist, the task check is skipped and the count is 0, but the matching
	 * descriptions are still deleted.
	 */
	@GitLabCommit
	@OperationRecordCommit
	@Override
	public int deleteDataGroupByCode(String code) {
		Query query = new Query(Criteria.where("code").is(code));
		DataGroup dataGroup = dataGroupMongoDao.findOne(query);
		Query query2 = new Query(Criteria.where("groupCode").is(code));
		List<DataDescription> dataDescriptionList = dataDescriptionMongoDao.find(query2);
		// Merges the states of all descriptions in the group into one code-to-name map, so a
		// single task scan covers the whole group.
		Map<String, String> stateCodeName = new HashMap<>();
		for (DataDescription dd : dataDescriptionList) {
			Map<String, String> stateCodename2 = findDataDescriptionRelaStateCodes(dd.getCode());
			stateCodeName = combineMaps(stateCodeName, stateCodename2);
		}
		// Without a stored group there is no application to scan tasks in, so an empty set stands
		// for "no conflicts".
		Set<String> stateNames = dataGroup == null ? new HashSet<>() : existDataStateRelatedTask(stateCodeName, dataGroup.getApplication());
		if (!CollectionUtils.isEmpty(stateNames)){
			String nameStr = String.join(",", stateNames);
			String msg = "The data status:" + nameStr + " under the current data community has associated tasks, deletion failed!";
			throw new BusinessException(msg);
		} else {

			// DeleteResult.acknowledged(0) supplies a zero count when there is no group to delete.
			DeleteResult result = dataGroup == null ? DeleteResult.acknowledged(0) : dataGroupMongoDao.delete(dataGroup);
			if (dataGroup != null) {
				CommitLocal.add(new CommitWrapper(dataGroup, dataGroup.getApplication(), "dataGroup", DBType.MONGO, ActionType.DELETE));
				RecordCommitLocal.add(new OperationRecordWrapper(dataGroup.getApplication(), "dataGroup", JSON.parseObject(JSON.toJSONString(dataGroup)), "delete"));
			}
			// Each description is deleted with the task check off, because it was already done,
			// and with flag=true, so the edit-permission check runs once per description.
			dataDescriptionList.forEach(ddl -> {
				deleteDataDescriptionByCode(ddl.getCode(), false,true);
			});
			// Returns the count for the group document only. Deleted descriptions are not counted.
			return Integer.parseInt(String.valueOf(result.getDeletedCount()));
		}
	}

	/**
	 * Collects every state code that a task of appCode names, either as the input or as an output
	 * value of one of its stateMaps, and intersects that with the map's keys. It returns the names
	 * of the matched states, so two states with the same name collapse into one entry. For
	 * example, the map {S1:"Draft", S2:"Done"} and a task with input S1 and outputs {ok:S3} give
	 * the codes {S1,S3}, intersected down to {S1}, which returns {"Draft"}.
	 */
	@Override
	public Set<String> existDataStateRelatedTask(Map<String, String> stateCodeList, String appCode) {
		Set<String> stateCodes = stateCodeList.keySet();
		List<Task> taskList = taskMongoDao.selectByApplication(appCode);
		Set<String> codes = new HashSet<>();
		taskList.forEach(task -> {
			// Each task's stateMaps, and each map's output, must be non-null, since both are
			// iterated directly.
			task.getStateMaps().forEach(stateMap -> {
				codes.add(stateMap.getInput());
				stateMap.getOutput().forEach((k, v) -> {
					codes.add(v);
				});
			});
		});
		// Only codes present in the request are kept. The keySet view itself is not changed, so
		// the caller's map stays intact.
		codes.retainAll(stateCodes);
		if (CollectionUtils.isEmpty(codes)) return new HashSet<>();
		Set<String> stateName = new HashSet<>();
		// Maps each matched code back to its display name through the original map.
		codes.forEach(code -> {
			stateName.add(stateCodeList.get(code));
		});
		return stateName;
	}

	/**
	 * An empty or null code means create: a new DATAID-type code is generated and the group is
	 * saved. A non-empty code means update only: an unknown code returns null and nothing is
	 * inserted. Both paths queue a CommitLocal entry and an operation record.
	 */
	@GitLabCommit
	@OperationRecordCommit
	@Override
	public DataGroup saveDataGroup(DataGroup dataGroup) {

		DataGroup resDataGroup;

		// StringUtils.equals("", code) treats the empty string like null, so both take the create
		// branch.
		if (dataGroup.getCode() != null && !StringUtils.equals("", dataGroup.getCode())) {
			Query query = new Query();
			query.addCriteria(Criteria.where("code").is(dataGroup.getCode()));
			DataGroup dataGroup1 = dataGroupMongoDao.findOne(query);
			if (dataGroup1 == null) {
				// Returning null lets the caller tell that the code it sent matched no stored
				// group.
				return null;
			}
			// Unlike the state and description upserts, skillCode is copied here. Only objectId,
			// createBy and createDate keep their stored values.
			BeanUtils.copyProperties(dataGroup, dataGroup1, new String[]{"objectId", "createBy", "createDate"});
			resDataGroup = dataGroupMongoDao.save(dataGroup1);
			CommitLocal.add(new CommitWrapper(resDataGroup, resDataGroup.getApplication(), "dataGroup", DBType.MONGO, ActionType.UPDATE));
			RecordCommitLocal.add(new OperationRecordWrapper(resDataGroup.getApplication(), "dataGroup", JSON.parseObject(JSON.toJSONString(resDataGroup)), "update"));
		} else {
			// The generated code becomes the group's permanent key, which descriptions later store
			// in their groupCode.
			dataGroup.setCode(GenerateUUID.generatorID(IdTypeRnum.DATAID.getType()));
			resDataGroup = dataGroupMongoDao.save(dataGroup);
			CommitLocal.add(new CommitWrapper(resDataGroup, resDataGroup.getApplication(), "dataGroup", DBType.MONGO, ActionType.CREATE));
			RecordCommitLocal.add(new OperationRecordWrapper(resDataGroup.getApplication(), "dataGroup", JSON.parseObject(JSON.toJSONString(resDataGroup)), "create"));
		}
		return resDataGroup;
	}

	/**
	 * Builds a flat list of nodes and hands it to TreeUtils.generateTrees. Groups are root nodes,
	 * each description gets its groupCode as parentId, and each state gets its dataCode as
	 * parentId. This issues one query per group and one more per description.
	 */
	@Override
	public List<TreeDto> getDataTree(String application) {
		Query query = new Query();
		query.addCriteria(Criteria.where("application").is(application));
		List<DataGroup> dataGroups = dataGroupMongoDao.find(query);
		List<TreeDto> treeDtos = new ArrayList<>();
		dataGroups.forEach(dataGroup -> {
			// A group node's id and code are both the group code, which is what its descriptions
			// reference as their parentId.
			treeDtos.add(TreeDto.builder().id(dataGroup.getCode()).root(true).code(dataGroup.getCode()).name(dataGroup.getName()).type(TreeNodeTypeEnum.DATAGROUP.getCode()).build());
			Query query1 = new Query();
			query1.addCriteria(Criteria.where("groupCode").is(dataGroup.getCode()));
			List<DataDescription> dataDescriptions = dataDescriptionMongoDao.find(query1);
			dataDescriptions.forEach(dataDescription -> {
				treeDtos.add(TreeDto.builder().id(dataDescription.getCode()).parentId(dataDescription.getGroupCode()).root(false).code(dataDescription.getCode()).name(dataDescription.getName()).type(TreeNodeTypeEnum.DATADESCRIPTION.getCode()).build());
				Query query2 = new Query();
				query2.addCriteria(Criteria.where("dataCode").is(dataDescription.getCode()));
				List<DataState> dataStates = dataStateMongoDao.find(query2);
				dataStates.forEach(dataState -> {
					// States are found only by dataCode, with no application filter, so every
					// state pointing at a description of this application appears under it.
					treeDtos.add(TreeDto.builder().id(dataState.getCode()).parentId(dataState.getDataCode()).root(false).code(dataState.getCode()).name(dataState.getName()).type(TreeNodeTypeEnum.DATASTATE.getCode()).build());
				});
			});
		});
		return TreeUtils.generateTrees(treeDtos);
	}

	/**
	 * Filters the stored states by both application and groupCode, then appends the referenced DTD
	 * states. Those referenced states are not filtered by groupCode.
	 */
	@Override
	public List<DataState> findDataStatesByApplicationAndGroupCode(String application, String groupCode) {
		Query query = new Query();
		query.addCriteria(Criteria.where("application").is(application).and("groupCode").is(groupCode));
		List<DataState> dataStates = dataStateMongoDao.find(query);
		// 获取引用资料状态
		buildRefList(application, dataStates);
		return dataStates;
	}

	/**
	 * Returns only the application's own states, with no referenced DTD states appended.
	 */
	@Override
	public List<DataState> findDataStatesByApplicationAndDataCode(String application, String dataCode) {
		Query query = new Query();
		query.addCriteria(Criteria.where("application").is(application).and("dataCode").is(dataCode));
		return dataStateMongoDao.find(query);
	}

	@Override
	public List<DataFeatureSet> findDataFeatureSetsByApplicationAndDataCode(String application, String dataCode) {
		Query query = new Query();
		query.addCriteria(Criteria.where("application").is(application).and("dataCode").is(dataCode));
		return dataFeatureSetMongoDao.find(query);
	}

	/**
	 * Decisions store their description code under "_dataCode", not "dataCode".
	 */
	@Override
	public List<Decision> findDecisionsByApplicationAndDataCode(String application, String dataCode) {
		Query query = new Query();
		query.addCriteria(Criteria.where("application").is(application).and("_dataCode").is(dataCode));
		return decisionMongoDao.find(query);
	}

	/**
	 * Replaces the whole content of one description in request order. It saves the description,
	 * upserts the requested states, deletes stored states that are missing from the request
	 * (refusing if tasks use them), syncs feature sets and then decisions the same way, and
	 * reports per-state save failures in the result map. Any thrown BusinessException stops the
	 * sequence at that point.
	 */
	@GitLabCommit
	@OperationRecordCommit
	@Override
	public Map<String, Object> saveDataDescriptionAndState(DataDescriptionAndStateDto dataDescriptionAndStateDto) {
		Map<String, Object> result = new HashMap<>();
		DataDescription dataDescription = dataDescriptionAndStateDto.getDataDescription();
		List<DataState> dataStates = dataDescriptionAndStateDto.getDataStates();
		List<DataFeatureSet> dataFeatures = dataDescriptionAndStateDto.getDataFeatures();
		List<Decision> decision = dataDescriptionAndStateDto.getDecision();
		// The current ADP status is stamped on the description, on every requested state and on
		// every feature set, through saveDataFeatureSet.
		String adpStatus = CurThreadInfoUtils.getAdpStatus();
		dataDescription.setAdpStatus(adpStatus);
		// 先保存资料描述
		DataDescription dataDescription1 = saveDataDescription(dataDescription);
		if (dataDescription1 == null) {
			result.put("state", false);
			result.put("msg", "data description:" + dataDescription.getName() + " save failed");
			return result;
		}
		boolean saveState = true;
		StringBuilder failMsg = new StringBuilder().append("Data description saved successfully, data state:");
		// 先判断code是否已存在，存在进行修改操作，不存在进行添加
		List<String> dsSavedCode = dataStates.stream().collect(Collectors.mapping(DataState::getCode, Collectors.toList()));

		//获取这次未保存的资料状态集合
		Map<String, String> stateCodeName = findDataDescriptionRelaStateCodes(dataDescription1.getCode());
		Set<String> dataStateCodesStored = stateCodeName.keySet();
		// removeAll on the keySet view also removes those entries from stateCodeName. What remains
		// is the set of stored codes to delete. For example, stored {A,B,C} and requested [A,C]
		// leave {B}.
		dataStateCodesStored.removeAll(dsSavedCode);
		Map<String, String> statecodeNameReq = new HashMap<>();
		dataStateCodesStored.forEach(dscs -> {
			statecodeNameReq.put(dscs, stateCodeName.get(dscs));
		});

		// The task check runs before any state is written, so a state still used by a task blocks
		// the whole save.
		Set<String> stateNames = existDataStateRelatedTask(statecodeNameReq, dataDescription.getApplication());
		if (!CollectionUtils.isEmpty(stateNames)) {
			String nameStr = String.join(",", stateNames);
			String msg = "The data state:" + nameStr + " under the current data description has associated tasks and cannot be deleted. Saving failed!";
			throw new BusinessException(msg);
		}

		String ddCode = dataDescription1.getCode();
		// Every requested state is tied to the saved description's code, so a state sent with
		// another dataCode is moved under this description.
		for (DataState ds : dataStates) {
			ds.setDataCode(ddCode);
			ds.setAdpStatus(adpStatus);
			DataState dataState = saveDataState(ds);
			if (dataState == null) {
				saveState = false;
				failMsg = failMsg.append(ds.getName()).append("、");
			}
		}

		// 删除不再引用的资料状态
		dataStateCodesStored.forEach(dscs -> {
			deleteDataStateByCode(dscs,false);
		});

		// 保存资料特征值
		List<String> dfCodeSaved = new ArrayList<>();
		// A null or empty feature list leaves dfCodeSaved empty, so every stored feature set of
		// the description becomes a deletion candidate.
		if (!CollectionUtils.isEmpty(dataFeatures)) {
			dfCodeSaved = dataFeatures.stream().collect(Collectors.mapping(DataFeatureSet::getCode, Collectors.toList()));
		}
		List<String> dfCodeDb = getDataFeatureCodeByDdCode(dataDescription1.getCode());
		dfCodeDb.removeAll(dfCodeSaved);
		if (dataFeatures != null) {
			dataFeatures.forEach(df -> {
				saveDataFeatureSet(df);
			});
		}
		existRelatedTaskOrDsWithDf(dfCodeDb, dataDescription1.getCode(), dataDescription1.getApplication());
		dfCodeDb.forEach(tbDeleteCode ->{
			deleteDataFeatureSet(tbDeleteCode);
		});

		// 保存决策模型
		decision = decision == null ? new ArrayList<>() : decision;
		List<String> decisionCode = decision.stream().collect(Collectors.mapping(Decision::getCode,Collectors.toList()));

		List<String> decisionCodeDb = getDecisionCodeByDdCode(dataDescription1.getCode());
		List<String> rmCode =(List<String>) org.apache.commons.collections.CollectionUtils.subtract(decisionCodeDb, decisionCode);

		decision.forEach(t -> {
			t.setApplication(dataDescription.getApplication());
			t.set_dataCode(dataDescription.getCode());
			saveDecision(t);
		});
		rmCode.forEach(this::deleteDecision);

		if (saveState) {
			result.put("state", true);
			result.put("data", dataDescription1);
		} else {
			String failMsgStr = failMsg.toString();
			// Drops the trailing "、" separator. Failures X and Y give "Data description saved
			// successfully, data state:X、Y save failed".
			failMsgStr = failMsgStr.substring(0, failMsgStr.length() - 1) + " save failed";
			result.put("state", false);
			result.put("msg", failMsgStr);
		}
		return result;
	}

	/**
	 * 技能保存单个数据状态
	 * */
	@Override
	public Map<String, Object> saveSkillDataDescriptionAndSingleState(DataDescriptionAndStateDto dataDescriptionAndStateDto) {
		// Saves the description and upserts the given states only. It deletes no stored state,
		// runs no task check, does not stamp ADP status and leaves feature sets and decisions
		// alone.
		Map<String, Object> result = new HashMap<>();
		DataDescription dataDescription = dataDescriptionAndStateDto.getDataDescription();
		List<DataState> dataStates = dataDescriptionAndStateDto.getDataStates();
		// 先保存资料描述
		DataDescription dataDescription1 = saveDataDescription(dataDescription);
		if (dataDescription1 == null) {
			result.put("state", false);
			result.put("msg", "data description:" + dataDescription.getName() + " save failed");
			return result;
		}
		boolean saveState = true;
		StringBuilder failMsg = new StringBuilder().append("Data description saved successfully, data state:");
		String ddCode = dataDescription1.getCode();
		for (DataState ds : dataStates) {
			ds.setDataCode(ddCode);
			DataState dataState = saveDataState(ds);
			if (dataState == null) {
				saveState = false;
				failMsg.append(ds.getName()).append("、");
			}
		}

		if (saveState) {
			result.put("state", true);
			result.put("data", dataDescription1);
		} else {
			String failMsgStr = failMsg.toString();
			failMsgStr = failMsgStr.substring(0, failMsgStr.length() - 1) + " save failed";
			result.put("state", false);
			result.put("msg", failMsgStr);
		}
		return result;
	}

	/**
	 * Runs the same steps as saveSkillDataDescriptionAndSingleState: it saves the description,
	 * upserts the listed states and reports their failures in the result map.
	 */
	@Override
	public Map<String, Object> saveDataDescriptionAndSingleState(DataDescriptionAndStateDto dataDescriptionAndStateDto) {
		Map<String, Object> result = new HashMap<>();
		DataDescription dataDescription = dataDescriptionAndStateDto.getDataDescription();
		List<DataState> dataStates = dataDescriptionAndStateDto.getDataStates();
		// 先保存资料描述
		DataDescription dataDescription1 = saveDataDescription(dataDescription);
		if (dataDescription1 == null) {
			result.put("state", false);
			result.put("msg", "data description:" + dataDescription.getName() + " save failed");
			return result;
		}
		boolean saveState = true;
		StringBuilder failMsg = new StringBuilder().append("Data description saved successfully, data state:");
		String ddCode = dataDescription1.getCode();
		for (DataState ds : dataStates) {
			ds.setDataCode(ddCode);
			DataState dataState = saveDataState(ds);
			if (dataState == null) {
				saveState = false;
				failMsg.append(ds.getName()).append("、");
			}
		}

		if (saveState) {
			result.put("state", true);
			result.put("data", dataDescription1);
		} else {
			String failMsgStr = failMsg.toString();
			failMsgStr = failMsgStr.substring(0, failMsgStr.length() - 1) + " save failed";
			result.put("state", false);
			result.put("msg", failMsgStr);
		}
		return result;
	}

	@Override
	public List<Decision> findDecisionByApplication(String application) {
		List<Decision> decisions = decisionMongoDao.find(QueryUtils.findByApplication(application));
		return decisions;
	}

	/**
	 * 往DTD和DS对象添加系统字段租户ID和资料群组编号
	 *
	 * @param data
	 * @param clazz 转换后的类型
	 * @return
	 */
	private <T> T addTenantIdAndDataGroup(T data, Class<T> clazz) {
		// Spring's ObjectUtils.isEmpty is true for a plain object only when it is null, so null
		// input comes back as null.
		if (ObjectUtils.isEmpty(data)) return data;
		// The fastjson round trip lets one method fill groupCode and tenantId on any type by field
		// name, without the type exposing setters for them.
		com.alibaba.fastjson.JSONObject da = com.alibaba.fastjson.JSONObject.parseObject(JSON.toJSONString(data));
		String app = da.getString("application");
		// The application's first main data group is looked up on every call, even when groupCode
		// is already set. It is null if the application has none.
		String dataGroupCode = getDataGroupByApplicationNotThrow(app);
		String groupCode = da.getString("groupCode");
		if (StringUtils.isEmpty(groupCode)) {
			da.put("groupCode", dataGroupCode);
		}
		String tenantId = da.getString("tenantId");
		if (StringUtils.isEmpty(tenantId)) {
			da.put("tenantId", SYSTEM_TENANT);
		}
		// The result is a fresh instance of clazz built from the edited JSON, not the object that
		// was passed in.
		return JSON.parseObject(JSON.toJSONString(da), clazz);
	}


	/**
	 * Returns the code of the first main data group of the application. It throws if there is
	 * none, and callers such as getDdAndDsTree rely on that to stop early.
	 */
	@Override
	public String getDataGroupByApplication(String appCode) {
		List<DataGroup> dg = dataGroupMongoDao.selectMainListByApplication(appCode);
		if (CollectionUtils.isEmpty(dg)) throw new BusinessException("Unable to obtain data group information, please check!");
		return dg.get(0).getCode();
	}

	/**
	 * Same lookup as getDataGroupByApplication, but it yields null instead of throwing.
	 * addTenantIdAndDataGroup uses it so a save can proceed without a group.
	 */
	public String getDataGroupByApplicationNotThrow(String appCode) {
		List<DataGroup> dg = dataGroupMongoDao.selectMainListByApplication(appCode);
		if (dg == null || CollectionUtils.isEmpty(dg)) return null;
		return dg.get(0).getCode();
	}


	/**
	 * Collects the feature sets of every description that one of the task's "from" states belongs
	 * to. The code of each returned feature is rewritten in memory to "setCode.featureCode" and is
	 * not saved. taskCode must resolve to a stored task.
	 */
	@Override
	public List<DataFeatureSet> getDataFeatures(String taskCode) {
		List<DataFeatureSet> result = new ArrayList<>();
		Task task = taskMongoDao.findOne(QueryUtils.findByCode(taskCode));
		// States that no longer exist are skipped, and a Set ensures each description is queried
		// once even when several states share it.
		Set<String> fromStates = task.getFrom();
		Set<String> fromDescriptions = new HashSet<>();
		fromStates.forEach(state -> {
			DataState ds = dataStateMongoDao.findOne(QueryUtils.findByCode(state));
			// 过滤不存在的数据状态
			if (ds != null) {
				fromDescriptions.add(ds.getDataCode());
			}
		});
		fromDescriptions.forEach(des -> {
			List<DataFeatureSet> dfList = dataFeatureSetMongoDao.find(QueryUtils.findByDataCode(des));
			if (!CollectionUtils.isEmpty(dfList)) {
				dfList.forEach(df -> {
					List<Feature> features = df.getFeatures();
					if (!CollectionUtils.isEmpty(features)) {
						features.forEach(f -> {
							// Gives the dotted form that tasks store in their data-feature codes.
							// Set DF1 with feature price yields "DF1.price", which is the form the
							// reference checks split on ".".
							f.setCode(df.getCode() + "." + f.getCode());
						});
					}
				});
				result.addAll(dfList);
			}
		});
		return result;
	}

	@Override
	public void saveDataFeature(DataFeatureSet dataFeatureSet) {

	}

	/**
	 * The description is found by code across all applications, while its states are filtered by
	 * application. The description in the result is null when the code is unknown.
	 */
	@Override
	public DataDescriptionAndStateDto getDataDescriptionAndState(String application, String dataCode) {
		DataDescriptionAndStateDto result = new DataDescriptionAndStateDto();
		Query query = new Query();
		query.addCriteria(Criteria.where("code").is(dataCode));
		DataDescription dd = dataDescriptionMongoDao.findOne(query);
		Query query1 = new Query();
		query1.addCriteria(Criteria.where("application").is(application).and("dataCode").is(dataCode));
		List<DataState> dss = dataStateMongoDao.find(query1);
		result.setDataDescription(dd);
		result.setDataStates(dss);
		return result;
	}

	/**
	 * Resolves the description that owns a data state. It throws if the state is missing or
	 * belongs to another application, and the state's application must be non-null for the
	 * comparison.
	 */
	@Override
	public DataDescription getDataDescriptionByDataState(String application, String code) {
		Query query = new Query();
		query.addCriteria(Criteria.where("code").is(code));
		DataState ds = dataStateMongoDao.findOne(query);
		if (ds == null) {
			throw new BusinessException("Find data state:" + code + " failed！");
		}
		if (!ds.getApplication().equals(application)) {
			throw new BusinessException("Data state:" + code + " has incorrect application information");
		}
		String ddCode = ds.getDataCode();
		Query query1 = new Query();
		query1.addCriteria(Criteria.where("code").is(ddCode));
		DataDescription dd = dataDescriptionMongoDao.findOne(query1);
		return dd;
	}

	/**
	 * Creates an application's default data group and mechanism group. Both take the application's
	 * code as their code and carry the application's "name" language entry. The mechanism group is
	 * linked to the data group through dataGroupCode.
	 */
	@GitLabCommit
	@OperationRecordCommit
	@Override
	public DataGroup addDataGroupByApplication(Application application) {
		//默认新建群组
		DataGroup dg = new DataGroup();
		// The group code equals the application code, so each application has one default group
		// whose code is predictable.
		dg.setCode(application.getCode());
		dg.setName(application.getName());
		dg.setApplication(application.getCode());
		Map<String, MultiLanguageDTO> appLang = application.getLang();
		Map<String, MultiLanguageDTO> nameLang = new HashMap<>();
		// application.getLang() must be non-null. Only its "name" entry is copied, and the same
		// map instance is shared with the mechanism group.
		nameLang.put("name", appLang.get("name"));
		dg.setLang(nameLang);
		dataGroupMongoDao.insert(dg);

		// 添加提交至gitLab所需的信息
		CommitLocal.add(new CommitWrapper(dg, dg.getApplication(), "dataGroup", DBType.MONGO, ActionType.CREATE));
		RecordCommitLocal.add(new OperationRecordWrapper(dg.getApplication(), "dataGroup", JSON.parseObject(JSON.toJSONString(dg)), "create"));

		//默认新建机制群组
		MechanismGroup mg = MechanismGroup.builder()
				.code(application.getCode())
				.name(application.getName())
				.dataGroupCode(application.getCode())
				.build();
		mg.setApplication(application.getCode());
		mg.setLang(nameLang);
		// The mechanism group is saved through its own service, after the data group insert and
		// after the data group's commit entries are queued.
		mechanismGroupService.saveMechanismGroup(mg);
		return dg;
	}


	/**
	 * Lists every description of the application's main data group, each paired with its states.
	 * It throws when the application has no main group.
	 */
	@Override
	public List<DataDescriptionAndStateDto> getDdAndDsTree(String application) {
		List<DataDescriptionAndStateDto> result = new ArrayList<>();
		String dataGroupCode = getDataGroupByApplication(application);
		List<DataDescription> dds = findDataDescriptionByGroupCode(dataGroupCode);
		dds.forEach(dd -> {
			DataDescriptionAndStateDto dataDescriptionAndState = getDataDescriptionAndState(application, dd.getCode());
			result.add(dataDescriptionAndState);
		});
		return result;
	}

	/**
	 * 资料描述描述下数据状态
	 *
	 * @param code
	 * @return
	 */
	private Map<String, String> findDataDescriptionRelaStateCodes(String code) {
		// Returns a map from state code to name for one description. Collectors.toMap throws on a
		// duplicated code or a null name, and every caller relies on this map.
		Query query = new Query(Criteria.where("dataCode").is(code));
		List<DataState> ds = dataStateMongoDao.find(query);
		return ds.stream().collect(Collectors.toMap(DataState::getCode, DataState::getName));
	}

	/**
	 * Copies newData into originData and returns originData itself. On a shared key, the later
	 * map's name replaces the earlier one.
	 */
	private Map<String, String> combineMaps(Map<String, String> originData, Map<String, String> newData) {
		for (Map.Entry<String, String> entry : newData.entrySet()) {
			originData.put(entry.getKey(), entry.getValue());
		}
		return originData;
	}

	/**
	 * 获取资料描述下的资料特征集
	 *
	 * @param dataDescriptionCode
	 * @return
	 */
	private List<String> getDataFeatureCodeByDdCode(String dataDescriptionCode) {
		// The caller removes codes from the returned list, so it serves as a working copy rather
		// than a view of the stored sets.
		List<DataFeatureSet> dataFeatures = dataFeatureSetMongoDao.find(QueryUtils.findByDataCode(dataDescriptionCode));
		if (!CollectionUtils.isEmpty(dataFeatures)) {
			List<String> dfCode = dataFeatures.stream().collect(Collectors.mapping(DataFeatureSet::getCode, Collectors.toList()));
			return dfCode;
		}
		return new ArrayList<>();
	}

	/**
	 * Upsert by code that replaces the whole stored document. Unlike saveDataState, no properties
	 * are merged. On update, it first throws if a feature dropped from the set is still used by a
	 * task of the application.
	 */
	private void saveDataFeatureSet(DataFeatureSet dataFeatureSet) {
		if (null == dataFeatureSet.getCode()) {
			throw new BusinessException("The code of the data characteristic cannot be empty");
		}
		if (StringUtils.isEmpty(dataFeatureSet.getTenantId())) {
			dataFeatureSet.setTenantId(SYSTEM_TENANT);
		}
		dataFeatureSet.setAdpStatus(CurThreadInfoUtils.getAdpStatus());
		// Loads the stored set to keep its objectId and to diff its features against the incoming
		// ones.
		DataFeatureSet dataFeatureSetDb = dataFeatureSetMongoDao.findOne(QueryUtils.findByCode(dataFeatureSet.getCode()));
		if (dataFeatureSetDb != null) {
			List<String> featureCodesDb = getDataFeatureCodeFromSet(dataFeatureSetDb.getFeatures());
			List<String> featureCodes = getDataFeatureCodeFromSet(dataFeatureSet.getFeatures());
			// What remains are the stored feature codes missing from the new version. For example,
			// stored [price, qty] and new [price] leave [qty] to check.
			featureCodesDb.removeAll(featureCodes);
			if (CollUtil.isNotEmpty(featureCodesDb)) {
				existRelatedTaskWithDataFeature(featureCodesDb, dataFeatureSet.getApplication());
			}
			// Reusing the stored objectId makes save overwrite the existing document instead of
			// adding a second one with the same code.
			dataFeatureSet.setObjectId(dataFeatureSetDb.getObjectId());
			dataFeatureSetMongoDao.save(dataFeatureSet);
			RecordCommitLocal.add(new OperationRecordWrapper(dataFeatureSet.getApplication(), "dataFeatureSet", JSON.parseObject(JSON.toJSONString(dataFeatureSet)), "update"));
		} else {
			DataFeatureSet save = dataFeatureSetMongoDao.save(dataFeatureSet);
			RecordCommitLocal.add(new OperationRecordWrapper(save.getApplication(), "dataFeatureSet", JSON.parseObject(JSON.toJSONString(save)), "create"));
		}
	}

	/**
	 * Removes by code even when the lookup found nothing. The operation record is queued only for
	 * a set that existed.
	 */
	private void deleteDataFeatureSet(String code){
		DataFeatureSet dataFeatureSet = dataFeatureSetMongoDao.findOne(QueryUtils.findByCode(code));
		dataFeatureSetMongoDao.remove(QueryUtils.findByCode(code));
		if (dataFeatureSet != null) {
			RecordCommitLocal.add(new OperationRecordWrapper(dataFeatureSet.getApplication(), "dataFeatureSet", JSON.parseObject(JSON.toJSONString(dataFeatureSet)), "delete"));
		}
	}

	/**
	 * Decisions are tied to a description through "_dataCode", and an empty result comes back as
	 * an empty list.
	 */
	private List<String> getDecisionCodeByDdCode(String dataDescriptionCode) {
		Query query = new Query(Criteria.where("_dataCode").is(dataDescriptionCode));
		List<Decision> decisions = decisionMongoDao.find(query);
		if (!CollectionUtils.isEmpty(decisions)) {
			List<String> decisionCode = decisions.stream().collect(Collectors.mapping(Decision::getCode, Collectors.toList()));
			return decisionCode;
		}
		return new ArrayList<>();
	}

	/**
	 * Upsert of one decision by code. Each call also saves an ApplicationRelation of type
	 * "decisionModel" for the decision's application and code, before the decision itself is
	 * written.
	 */
	private void saveDecision(Decision decision) {
		if (StringUtils.isEmpty(decision.getCode())) {
			throw new BusinessException("The code of the data characteristic cannot be empty");
		}
		Query query = new Query(Criteria.where("code").is(decision.getCode()));
		Decision decisionDb = decisionMongoDao.findOne(query);

		// The relation row lets the application list its decision models by type. deleteDecision
		// removes it again by appCode, code and type.
		ApplicationRelation applicationRelation = new ApplicationRelation();
		applicationRelation.setAppCode(decision.getApplication());
		applicationRelation.setType("decisionModel");
		applicationRelation.setCode(decision.getCode());
		applicationRelation.setName(decision.getName());

		decision.setAdpStatus(CurThreadInfoUtils.getAdpStatus());
		// The relation is saved on both create and update, which keeps its name in step with the
		// decision's name.
		applicationRelationService.save(applicationRelation);
		if (decisionDb != null) {
			decision.setObjectId(decisionDb.getObjectId());
			decisionMongoDao.save(decision);
			RecordCommitLocal.add(new OperationRecordWrapper(decision.getApplication(), "decisionModel", JSON.parseObject(JSON.toJSONString(decision)), "update"));
		} else {
			Decision save = decisionMongoDao.save(decision);
			RecordCommitLocal.add(new OperationRecordWrapper(save.getApplication(), "decisionModel", JSON.parseObject(JSON.toJSONString(save)), "create"));
		}
	}

	/**
	 * Removes the decision's application relation, then the decision, then queues a delete record.
	 * It reads the application from the stored decision, so the code must match a stored decision.
	 */
	private void deleteDecision(String code){
		Decision decision = decisionMongoDao.selectByCode(code);
		applicationRelationMongoDao.deleteByAppCodeAndCodeAndType(decision.getApplication(), code, "decisionModel");
		decisionMongoDao.deleteByCode(code);
		if (decision != null) {
			RecordCommitLocal.add(new OperationRecordWrapper(decision.getApplication(), "decisionModel", JSON.parseObject(JSON.toJSONString(decision)), "delete"));
		}
	}

	/**
	 * Throws when any state of the description, or any task of the application, still references
	 * one of the given feature-set codes. States list set codes directly, while tasks hold
	 * "setCode.featureCode" strings.
	 */
	private void existRelatedTaskOrDsWithDf(List<String> dfList, String dataDescriptionCode, String appCode) {
		List<DataState> dataStates = dataStateMongoDao.find(QueryUtils.findByDataCode(dataDescriptionCode));
		if (!CollectionUtils.isEmpty(dataStates)) {
			for (DataState ds : dataStates) {
				List<String> dataFeatureSets = ds.getDataFeatureSets();
				if(CollectionUtils.isEmpty(dataFeatureSets)) continue;
				// retainAll narrows the loaded state's list in memory only. Nothing is saved, and
				// the non-empty remainder is the overlap that blocks the delete.
				dataFeatureSets.retainAll(dfList);
				if (!CollectionUtils.isEmpty(dataFeatureSets)) {
					throw new BusinessException("Data state:" + ds.getName() + " has an association with deleting the dataFeatureSet. Please delete the association before deleting the dataFeatureSet");
				}
			}
		}
		// All tasks of the application are scanned, not only those using this description's
		// states.
		List<Task> tasks = taskMongoDao.find(QueryUtils.findByApplication(appCode));
		if (!CollectionUtils.isEmpty(tasks)) {
			for (Task task : tasks) {
				List<TaskDataFeature> dataFeatures = task.getDataFeatures();
				if (CollectionUtils.isEmpty(dataFeatures)) continue;
				List<String> dfRelaTask = new ArrayList<>();
				dataFeatures.forEach(df -> {
					// "DF1.price" splits into [DF1, price] and DF1 is compared. A code without a
					// dot is ignored, and StringUtils.split merges repeated dots.
					String[] dfCode = StringUtils.split(df.getCode(), ".");
					if (dfCode.length > 1) {
						dfRelaTask.add(dfCode[0]);
					}
				});

				dfRelaTask.retainAll(dfList);
				if (!CollectionUtils.isEmpty(dfRelaTask)) {
					throw new BusinessException("Task:" + task.getName() + " has an association with deleting the dataFeatureSet. Please delete the association before deleting the dataFeatureSet");
				}
			}
		}

	}

	/**
	 * Throws when a task of the application uses any of the given feature codes. Only the part
	 * after the first dot is compared, so a task's "DF2.price" matches a removed "price" whatever
	 * the set.
	 */
	private void existRelatedTaskWithDataFeature(List<String> dataFeatureCode, String appCode) {
		List<Task> tasks = taskMongoDao.find(QueryUtils.findByApplication(appCode));
		if (!CollUtil.isNotEmpty(tasks)) return;
		tasks.forEach(task -> {
			List<TaskDataFeature> dfs = task.getDataFeatures();
			if (CollUtil.isNotEmpty(dfs)) {
				dfs.forEach(df -> {
					String[] dfCode = StringUtils.split(df.getCode(), '.');
					if (dfCode.length > 1) {
						// dfCode[1] is the feature part of "setCode.featureCode".
						if (dataFeatureCode.contains(dfCode[1])) {
							throw new BusinessException("The dataFeature to be deleted in dataFeatureSet is associated with task:'" + task.getName() + "'. Please delete the association and try again");
						}
					}
				});
			}
		});
	}

	/**
	 * Null or empty input gives an empty list, so the removeAll in saveDataFeatureSet always has a
	 * list to work on.
	 */
	private List<String> getDataFeatureCodeFromSet(List<Feature> features) {
		List<String> featureCodes = new ArrayList<>();
		if (CollUtil.isNotEmpty(features)) {
			featureCodes = features.stream().map(feature -> feature.getCode()).collect(Collectors.toList());
		}
		return featureCodes;
	}

	/**
	 * 查询数据状态信息
	 * @param queryDataStateDto
	 * @return
	 */
	@Override
	public QueryDataStateVo getQueryDataStateList(QueryDataStateDto queryDataStateDto) {
		// Both the application and the code list are passed straight to the DAO, which decides how
		// empty lists are handled.
		List<DataState> dataStates = dataStateMongoDao.selectByApplicationAndCodeList(queryDataStateDto.getApplication(), queryDataStateDto.getCodeList());
		QueryDataStateVo vo = new QueryDataStateVo();
		vo.setVariableList(dataStates);
		return vo;
	}

	/**
	 * 保存变量到资料状态
	 * @param saveBigTVariableToDataDto
	 * @return
	 */
	@Override
	public SaveBigTVariableToDataDto saveBigTVariableToData(SaveBigTVariableToDataDto saveBigTVariableToDataDto) {
		// Rebuilds the stored variables of the data state named by dataCode. Referenced variables,
		// those with previousFlag true, are replaced by the output keys of the referenced tasks'
		// processes, while the user's own variables are kept. The result is written back to the
		// dto, and it is saved only when bcReference is explicitly false. taskData must be
		// non-null and the state must exist.
		List<SaveBigTVariableToDataDto.TaskData> taskDataList = saveBigTVariableToDataDto.getTaskData();
		List<String> taskCodeList = taskDataList.stream().map(SaveBigTVariableToDataDto.TaskData::getTaskCode).collect(Collectors.toList());

		// dataCode here names a data state, not a description, and the stored state is loaded
		// before either path.
		DataState dataStateDb = dataStateMongoDao.findOne(QueryUtils.findByCode(saveBigTVariableToDataDto.getDataCode()));
		// With no task codes, nothing is referenced any more. This path only strips the old
		// references and normalizes the user's own variables.
		if (CollectionUtils.isEmpty(taskCodeList)) {
			// 移除variables中的引用变量
			JSONArray variablesDb = dataStateDb.getVariables();
			if (!CollectionUtils.isEmpty(variablesDb)) {
				// Parses a copy from the string form, so the iterator removals work on a fresh
				// array before it is set back on the state.
				variablesDb = JSON.parseArray(dataStateDb.getVariables().toString());
				Iterator<Object> iterator = variablesDb.iterator();
				while (iterator.hasNext()) {
					JSONObject jsonObject = (JSONObject) iterator.next();
					Boolean previousFlag = jsonObject.getBoolean("previousFlag");
					//previousFlag为true，说明是引用的变量，否则说明是梳理的变量
					if (BooleanUtils.isTrue(previousFlag)) {
						iterator.remove();
					} else {
						String varName = jsonObject.getString("varName");
						if (StringUtils.isEmpty(varName)) {
							// A user variable without a varName takes its key as varName and is
							// marked DTDVar, the same shape as the generated references.
							jsonObject.put("varName", jsonObject.getString("key"));
							jsonObject.put("dataType", "DTDVar");
						}
					}
				}
			}
			// 去除重复的引用变量
			variablesDb = removeSameVariables(variablesDb);
			dataStateDb.setVariables(variablesDb);
			// BooleanUtils.isFalse is false for null, so a missing bcReference returns the
			// variables without saving them.
			if (BooleanUtils.isFalse(saveBigTVariableToDataDto.getBcReference())) {
				dataStateMongoDao.save(dataStateDb);
			}
			saveBigTVariableToDataDto.setVariables(variablesDb);
			return saveBigTVariableToDataDto;
		}
		// Matches processes by application and by taskCode among the requested task codes.
		Criteria criteria = Criteria.where("application").is(saveBigTVariableToDataDto.getApplication()).and("taskCode").in(taskCodeList);
		Query query = new Query(criteria);
		List<com.drarenor.athena.mongodb.domain.process.Process> processeList = processMongoDao.find(query);
		// No matching process means no outputs to reference. The dto is returned unchanged, and
		// the stored state is neither edited nor saved.
		if (CollectionUtils.isEmpty(processeList)) {
			return saveBigTVariableToDataDto;
		}
		// Each process with a usable end node becomes a pseudo DataState whose code is the process
		// taskCode and whose variables are the end node's output keys.
		List<DataState> variableList = getVariableList(processeList);
		// Keyed by task code. Collectors.toMap throws IllegalStateException if two matched
		// processes share a taskCode.
		Map<String, DataState> dataStateMap = variableList.stream().collect(Collectors.toMap(DataState::getCode, Function.identity()));
		for(SaveBigTVariableToDataDto.TaskData taskDate : taskDataList){
			DataState dataState = dataStateMap.get(taskDate.getTaskCode());
			if (Objects.nonNull(dataState)) {
				taskDate.setVariables(dataState.getVariables());
			}
		}
		// Only task entries flagged previousFlag become reference variables. Other entries still
		// get their variables filled in but contribute nothing to the state.
		List<SaveBigTVariableToDataDto.TaskData> directTaskList = taskDataList.stream().filter(e -> BooleanUtils.isTrue(e.getPreviousFlag())).collect(Collectors.toList());
		JSONArray dtdVariable = new JSONArray();
		// Each output key becomes a DTDVar variable whose key and varName are both the output key,
		// tagged with its taskCode and previousFlag true. For example, task T1 with keys [a,b]
		// adds two variables a and b for T1.
		for (SaveBigTVariableToDataDto.TaskData taskData : directTaskList) {
			if (!CollectionUtils.isEmpty(taskData.getVariables())) {
				for (int i = 0; i < taskData.getVariables().size(); i++) {
					JSONObject jsonObject = taskData.getVariables().getJSONObject(i);
					CustomVariable variable = new CustomVariable();
					variable.setDataType("DTDVar");
					variable.setVarName(jsonObject.getString("key"));
					variable.setKey(jsonObject.getString("key"));
					variable.setTaskCode(taskData.getTaskCode());
					variable.setPreviousFlag(true);
					dtdVariable.add(variable);
				}
			}
		}

		// The same stripping as in the empty-list path: old references are dropped and the user's
		// own variables are normalized.
		JSONArray originVariable = dataStateDb.getVariables();
		// 移除variables中的引用变量
		if (!CollectionUtils.isEmpty(originVariable)) {
			originVariable = JSON.parseArray(dataStateDb.getVariables().toString());
			Iterator<Object> iterator = originVariable.iterator();
			while (iterator.hasNext()) {
				JSONObject jsonObject = (JSONObject) iterator.next();
				Boolean previousFlag = jsonObject.getBoolean("previousFlag");
				//previousFlag为true，说明是引用的变量，否则说明是梳理的变量
				if (BooleanUtils.isTrue(previousFlag)) {
					iterator.remove();
				} else {
					String varName = jsonObject.getString("varName");
					if (StringUtils.isEmpty(varName)) {
						jsonObject.put("varName", jsonObject.getString("key"));
						jsonObject.put("dataType", "DTDVar");
					}
				}
			}
		}
		// The user's own variables are appended after the new references, so the references come
		// first in the saved order.
		if (!CollectionUtils.isEmpty(originVariable)) {
			dtdVariable.addAll(originVariable);
		}

		// 去除重复的引用变量
		dtdVariable = removeSameVariables(dtdVariable);
		// References from two tasks with the same varName have been reduced to the first one,
		// while the user's own variables are all kept.
		dataStateDb.setVariables(dtdVariable);

		saveBigTVariableToDataDto.setVariables(dtdVariable);
		// Saved only when bcReference is explicitly false, as in the other path.
		if (BooleanUtils.isFalse(saveBigTVariableToDataDto.getBcReference())) {
			dataStateMongoDao.save(dataStateDb);
		}
		return saveBigTVariableToDataDto;
	}

	/**
	 * Appends the given variables to the dtdVariable list of every process of the application
	 * whose taskCode is listed, and saves each process. An empty task list or variable list does
	 * nothing.
	 */
	@Override
	public void saveVariableToProcess(SaveVariableToProcessDto saveVariableToProcessDto) {
		if (CollectionUtils.isEmpty(saveVariableToProcessDto.getTaskCodeList()) || CollectionUtils.isEmpty(saveVariableToProcessDto.getVariables()) ) {
			return;
		}
		Criteria criteria = Criteria.where("application").is(saveVariableToProcessDto.getApplication()).and("taskCode").in(saveVariableToProcessDto.getTaskCodeList());
		Query query = new Query(criteria);
		List<com.drarenor.athena.mongodb.domain.process.Process> processeList = processMongoDao.find(query);
		if (CollectionUtils.isEmpty(processeList)) {
			return;
		}
		List<SaveVariableToProcessDto.Variable> variables = saveVariableToProcessDto.getVariables();
		List<CustomVariable> saveDtdVariable = new ArrayList<>();
		for (SaveVariableToProcessDto.Variable variable : variables) {
			CustomVariable v = new CustomVariable();
			// Every new variable carries the data code as its code. mappingCode keeps the raw key,
			// even when it is empty.
			v.setCode(saveVariableToProcessDto.getDataCode());
			v.setDataType(variable.getDataType());
			v.setVarName(variable.getName());
			v.setMappingCode(variable.getKey());
			v.setDescription(variable.getName());
			v.setIsArray(variable.getHasArrayStruct());
			// The key falls back to the name when the given key is empty. For example, name
			// "amount" with key "" gives key "amount".
			v.setKey(StringUtils.isNotEmpty(variable.getKey()) ? variable.getKey() : variable.getName());
			v.setRequired(false);
			saveDtdVariable.add(v);
		}

		for (com.drarenor.athena.mongodb.domain.process.Process process : processeList) {
			// The new variables go first. This ordering is what lets the keep-first merge below
			// prefer them.
			List<CustomVariable> processDtdVariable = new ArrayList<>(saveDtdVariable);
			List<CustomVariable> dtdVariable = process.getDtdVariable();
			if (!CollectionUtils.isEmpty(dtdVariable)){
				processDtdVariable.addAll(dtdVariable);
			}

			// Each process receives the new variables plus only its own stored variables.
			// Duplicates are dropped by
			// varName, keeping the first one seen, so a new variable wins over a stored one with
			// the same varName. The result order follows HashMap iteration, not input order.
			List<CustomVariable> distinctDtdVariable = new ArrayList<>(processDtdVariable.stream()
					.collect(Collectors.toMap(CustomVariable::getVarName, Function.identity(), (oldObj, newObj) -> oldObj))
					.values());
			process.setDtdVariable(distinctDtdVariable);
			processMongoDao.save(process);
		}
	}

	/**
	 * Builds one pseudo DataState per process from any one EndNode of its config. Processes
	 * without an end node or end output, or whose output yields nothing, are skipped.
	 * getProcessConfig().getNodes() must be non-null.
	 */
	private List<DataState> getVariableList(List<com.drarenor.athena.mongodb.domain.process.Process> processeList) {
		List<DataState> variableList = new ArrayList<>();
		for (com.drarenor.athena.mongodb.domain.process.Process process : processeList) {
			// findAny picks an EndNode when several exist, with no ordering promised.
			ProcessConfigNode endNode = process.getProcessConfig().getNodes().stream().filter(e -> Objects.equals("EndNode", e.getType())).findAny().orElse(null);
			if (Objects.isNull(endNode) || Objects.isNull(endNode.getEndOutput())) {
				continue;
			}
			EndOutput endOutput = endNode.getEndOutput();
			DataState ds = new DataState();
			ds.setEditBy(process.getEditBy());
			ds.setEditDate(process.getEditDate());
			ds.setLang(process.getLang());
			ds.setApplication(process.getApplication());
			ds.setObjectId(process.getObjectId());
			ds.setCode(process.getTaskCode());
			ds.setName(process.getProcessName());
			ds.setTenantId(process.getTenantId());
			// A non-mapping end node with a script exposes the first-level keys of its returned
			// object. Each key becomes a String variable, so returning {a:..., b:...} yields
			// variables a and b.
			if (StringUtils.isNotEmpty(endOutput.getOutputScript()) && !Objects.equals("mapping", endOutput.getEndExecuteType())) {
				Set<String> keys;
				try {
					// A script PatternUtils cannot parse aborts the whole call with a
					// BusinessException, rather than just skipping that process.
					keys = PatternUtils.parseFirstLevelKeys(endOutput.getOutputScript());
				} catch (Exception e) {
					log.error("解析结束节点脚本异常", e);
					throw new BusinessException("解析结束节点脚本异常,脚本仅支持包含一个return 且return的value仅支持纯i变量（不存在路径）");
				}
				JSONArray variables = new JSONArray();
				for(String key : keys) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("key", key);
					jsonObject.put("dataType","String");
					jsonObject.put("originType","String");
					variables.add(jsonObject);
				}
				ds.setVariables(variables);
				variableList.add(ds);
			}
			// A mapping end node exposes each mapping field's valueCode as a key, with its own
			// value and origin types. An empty mapping adds nothing for the process.
			if (!CollectionUtils.isEmpty(endOutput.getMapping()) && Objects.equals("mapping", endOutput.getEndExecuteType())) {
				JSONArray variables = new JSONArray();
				for (DataMappingFields dataMappingFields : endOutput.getMapping()) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("key", dataMappingFields.getValueCode());
					jsonObject.put("dataType",dataMappingFields.getValueType());
					jsonObject.put("originType",dataMappingFields.getOriginType());
					variables.add(jsonObject);
				}
				ds.setVariables(variables);
				variableList.add(ds);
			}
		}
		return variableList;
	}

	/**
	 * Drops repeated referenced variables, those with previousFlag true, by varName and keeps the
	 * first one seen. Entries without previousFlag are never removed and are not tracked. For
	 * example, [a(ref), a(own), a(ref)] becomes [a(ref), a(own)].
	 */
	private JSONArray removeSameVariables(JSONArray dtdVariable) {
		if (CollectionUtils.isEmpty(dtdVariable)) {
			return dtdVariable;
		}
		// Works on a parsed copy, so the array passed in is left unchanged.
		dtdVariable = JSON.parseArray(dtdVariable.toString());
		List<String> allKeys = new ArrayList<>();
		Iterator<Object> iterator = dtdVariable.iterator();
		while (iterator.hasNext()){
			JSONObject jsonObject = (JSONObject) iterator.next();
			// The test runs before the varName is recorded, so the first referenced occurrence
			// always survives.
			if (allKeys.contains(jsonObject.getString("varName")) && BooleanUtils.isTrue(jsonObject.getBoolean("previousFlag"))){
				iterator.remove();
			}
			if (BooleanUtils.isTrue(jsonObject.getBoolean("previousFlag"))){
				allKeys.add(jsonObject.getString("varName"));
			}
		}
		return dtdVariable;
	}

	/**
	 * Describes the data structure behind an API action or a page-design model. The type "api"
	 * reads the action's response metadata, "model" reads the model's fields, indexes and
	 * manage_status dictionary, and any other type returns the empty structure. query.getType()
	 * must be non-null.
	 */
	@Override
	public ApiModelDataDescVO getApiModelDataStruct(QueryApiModelFieldDto query) {
        ApiModelDataStructVO apiModelDataStructVO = new ApiModelDataStructVO();
        List<String> uniqueKeys = new ArrayList<>();
		List<ApiModelDataStateVO> dataStates = new ArrayList<>();
		// The VO holds these same list instances, so filling uniqueKeys and dataStates later also
		// fills the returned result.
		ApiModelDataDescVO apiModelDataDescVO = new ApiModelDataDescVO()
				.setDataStruct(apiModelDataStructVO).setUniKeys(uniqueKeys).setDataStates(dataStates);
		Map<String, String> dataStructProperties = initDataStructProperties();
		// 自定义api action
		if (query.getType().equals("api")) {
			// The custom action store is searched first, then the system action store.
			String actionId = query.getActionId();
			ActionMetaData actionMetaData = actionMetadataMongoDao.findByActionId(actionId);
			if(actionMetaData == null){
				// When the action id is found in neither store, the null check below throws.
				actionMetaData = sysActionMetaDataMongoDao.selectByActionId(actionId);
			}
			if (actionMetaData == null || actionMetaData.getResponse_object() == null || CollUtil.isEmpty(actionMetaData.getResponse_object().getField())) {
				throw new BusinessException("Can not get right action meta data!");
			}
			if (actionMetaData.getResponse_object().getDescription() != null && actionMetaData.getResponse_object().getDescription().getZh_CN() != null) {
				apiModelDataStructVO.setName(actionMetaData.getResponse_object().getDescription().getZh_CN().toString());
			}
			apiModelDataStructVO.setFields(handleApiDataStruct(actionMetaData.getResponse_object(), dataStructProperties));
			apiModelDataStructVO.setKey(actionMetaData.getResponse_object().getData_name());
			apiModelDataStructVO.setDataType("ARRAY");
			apiModelDataStructVO.setComponentType("OBJECT");
			// Fields whose is_datakey is "true", in any letter case, form the unique keys.
			uniqueKeys.addAll(actionMetaData.getResponse_object().getField().stream().filter(field->"true".equalsIgnoreCase(field.getIs_datakey())).map(field->field.getData_name()).collect(Collectors.toList()));
		}else if (query.getType().equals("model")){
			PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(query.getModelId(), query.getServiceCode());
			if (Objects.isNull(pageDesignModel) || pageDesignModel.getModel() == null || CollUtil.isEmpty(pageDesignModel.getModel().getFields())) {
				throw new BusinessException("The model fields does not exist!");
			}
			apiModelDataStructVO.setFields(handleModelDataStruct(pageDesignModel.getModel(), dataStructProperties));
			apiModelDataStructVO.setKey(pageDesignModel.getModel().getName());
			apiModelDataStructVO.setName(pageDesignModel.getModel().getComment());
			apiModelDataStructVO.setDataType("ARRAY");
			apiModelDataStructVO.setComponentType("OBJECT");
			//获取主键
			if (CollUtil.isNotEmpty(pageDesignModel.getModel().getIndex()) && pageDesignModel.getModel().getIndex().get(0) != null) {
				// Only the first index's members become unique keys, and other indexes are
				// ignored.
				uniqueKeys.addAll(pageDesignModel.getModel().getIndex().get(0).getMember());
			}
			handleApiModelDataStates(dataStates, pageDesignModel.getModel());
		}
		return apiModelDataDescVO;
	}

	/**
	 * When the model has a field with fieldId "manage_status" and non-blank dictionaryContent,
	 * that content is parsed as a JSON array of ApiModelDataStateVO and added to dataStates.
	 */
	private void handleApiModelDataStates(List<ApiModelDataStateVO> dataStates, Model model) {
		if (model != null && CollUtil.isNotEmpty(model.getFields())){
			// Only the first field named manage_status is used.
			Optional<ModelField> first = model.getFields().stream().filter(field -> "manage_status".equals(field.getFieldId())).findFirst();
			first.ifPresent(field ->{
				String dictionaryContent = field.getDictionaryContent();
				if (StringUtils.isNotBlank(dictionaryContent)){
					// Content that is not a JSON array of matching objects makes fastjson throw,
					// which fails the whole request.
					List<ApiModelDataStateVO> modelDataStateVOs = JSON.parseArray(dictionaryContent, ApiModelDataStateVO.class);
					dataStates.addAll(modelDataStateVOs);
				}
			});
		}
	}

	/**
	 * Converts action response fields recursively. Each field's data_type, upper-cased with
	 * Locale.ROOT, is mapped through properties, and unknown types get a null dataType. data_type
	 * must be non-null on every field.
	 */
	private List<ApiModelDataStructVO> handleApiDataStruct(ApiDataFieldMetadataDTO metadataDTO, Map<String, String> properties) {
		List<ApiModelDataStructVO> dataStructFields = new ArrayList<>();
		metadataDTO.getField().forEach(field -> {
			String name = field.getDescription() != null && field.getDescription().getZh_CN() != null ?
					field.getDescription().getZh_CN().toString() : "";
			ApiModelDataStructVO dataStructField = new ApiModelDataStructVO();
			dataStructField.setKey(field.getData_name());
			dataStructField.setName(name);
			// Locale.ROOT keeps upper-casing independent of the server locale, so "object" always
			// matches the "OBJECT" key.
			dataStructField.setDataType(properties.get(field.getData_type().toUpperCase(Locale.ROOT)));
			if (field.getData_type().toUpperCase(Locale.ROOT).equals("OBJECT")) {
				// An object field with is_array true becomes ARRAY, otherwise OBJECT. Either way
				// its sub-fields are nested with componentType OBJECT. For example, "object" with
				// is_array true and two sub-fields gives ARRAY, OBJECT and two nested entries.
				if (field.getIs_array() != null && field.getIs_array()){
					if (CollUtil.isNotEmpty(field.getField())){
						List<ApiModelDataStructVO> fieldsVOS = handleApiDataStruct(field, properties);
						dataStructField.setFields(fieldsVOS);
						dataStructField.setComponentType("OBJECT");
					}
					dataStructField.setDataType("ARRAY");
				} else {
					if (CollUtil.isNotEmpty(field.getField())){
						List<ApiModelDataStructVO> fieldsVOS = handleApiDataStruct(field, properties);
						dataStructField.setFields(fieldsVOS);
						dataStructField.setComponentType("OBJECT");
					}
					dataStructField.setDataType("OBJECT");
				}
			}
			dataStructFields.add(dataStructField);
		});
		return dataStructFields;
	}

	/**
	 * Converts a model's fields, then appends each child model as an ARRAY entry with
	 * componentType OBJECT holding the child's own converted fields, recursively.
	 */
	private List<ApiModelDataStructVO> handleModelDataStruct(Model model, Map<String, String> properties) {
		List<ApiModelDataStructVO> dataStructFields = new ArrayList<>();
		// The early return also skips the children, so a model without fields contributes nothing,
		// even if it has child models.
		if(CollUtil.isEmpty(model.getFields())){
			return dataStructFields;
		}
		model.getFields().forEach(field -> {
			ApiModelDataStructVO dataStructField = new ApiModelDataStructVO();
			dataStructField.setKey(field.getFieldId());
			dataStructField.setName(field.getFieldName());
			if (field.getFieldType() != null) {
				dataStructField.setDataType(properties.get(field.getFieldType().toUpperCase(Locale.ROOT)));
			} else {
				// A field without a type is reported as ARRAY.
				dataStructField.setDataType("ARRAY");
			}
			dataStructFields.add(dataStructField);
		});
		// A child entry uses the child's name as key and its comment as name, so a child model
		// becomes a nested array of objects.
		if (CollUtil.isNotEmpty(model.getChildren())){
			model.getChildren().forEach(child -> {
				List<ApiModelDataStructVO> fieldsVOS = handleModelDataStruct(child, properties);
				ApiModelDataStructVO dataStructField = new ApiModelDataStructVO();
				dataStructField.setKey(child.getName());
				dataStructField.setName(child.getComment());
				dataStructField.setComponentType("OBJECT");
				dataStructField.setDataType("ARRAY");
				dataStructField.setFields(fieldsVOS);
				dataStructFields.add(dataStructField);
			});

		}

		return dataStructFields;
	}

	/**
	 * Maps upper-cased database and API type names onto normalized kinds: "VARCHAR" and "TEXT"
	 * become STRING, "BIGINT" becomes LONG, "DECIMAL" becomes DOUBLE and "DATETIME" becomes DATE.
	 * Callers upper-case before lookup, and a name not listed maps to null. A new map is built on
	 * each call.
	 */
	private Map<String, String> initDataStructProperties() {
        Map<String, String> dataStructProperties = new HashMap<>();
        dataStructProperties.put("BOOLEAN", "BOOLEAN");
        dataStructProperties.put("BIT", "BOOLEAN");
        dataStructProperties.put("INTEGER", "INTEGER");
        dataStructProperties.put("TINYINT", "INTEGER");
        dataStructProperties.put("SMALLINT", "INTEGER");
        dataStructProperties.put("INT", "INTEGER");
        dataStructProperties.put("LONG", "LONG");
        dataStructProperties.put("BIGINT", "LONG");
        dataStructProperties.put("DOUBLE", "DOUBLE");
        dataStructProperties.put("FLOAT", "DOUBLE");
        dataStructProperties.put("NUMERIC", "DOUBLE");
        dataStructProperties.put("NUMBER", "DOUBLE");
        dataStructProperties.put("DECIMAL", "DOUBLE");
        dataStructProperties.put("STRING", "STRING");
        dataStructProperties.put("VARCHAR", "STRING");
        dataStructProperties.put("CHAR", "STRING");
        dataStructProperties.put("TINYTEXT", "STRING");
        dataStructProperties.put("TEXT", "STRING");
        dataStructProperties.put("MEDIUMTEXT", "STRING");
        dataStructProperties.put("LONGTEXT", "STRING");
        dataStructProperties.put("DATE", "DATE");
        dataStructProperties.put("DATETIME", "DATE");
        dataStructProperties.put("TIMESTAMP", "DATE");
        dataStructProperties.put("TIME", "DATE");
        dataStructProperties.put("ARRAY", "ARRAY");
        dataStructProperties.put("MULTIPLE", "ARRAY");
        dataStructProperties.put("OBJECT", "OBJECT");
        dataStructProperties.put("FILE", "OBJECT");
        dataStructProperties.put("VOID", "VOID");
        dataStructProperties.put("COMPONENTTYPE", "COMPONENTTYPE");
        return dataStructProperties;
    }
}
