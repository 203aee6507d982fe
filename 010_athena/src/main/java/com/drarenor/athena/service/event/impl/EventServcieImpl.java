/*
 * Manages event definitions stored in MongoDB: creating and updating them, deriving their body
 * schema from a page design model, generating standard events per model, building request and
 * response script templates, paging events and their subscriptions, deleting, and copying events
 * with their subscriptions between applications. Writes go through EventMongoDao and
 * EventSubscribeMongoDao. Creates, updates and deletes add an OperationRecordWrapper to
 * RecordCommitLocal, and most also publish a BusinessDirEvent so the business directory tree
 * follows the change. generateEventBodyExplain builds the body schema through the recursive
 * getEventField. queryEventMappingByApplication must fill the objectId mapping before copyEvent
 * reads it.
 */
package com.drarenor.athena.service.event.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.event.EventMongoDao;
import com.drarenor.athena.dao.mongodao.event.EventSubscribeMongoDao;
import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.domain.event.EventBodyExplain;
import com.drarenor.athena.domain.event.EventField;
import com.drarenor.athena.domain.event.EventPageSelectRequest;
import com.drarenor.athena.domain.event.EventPageSelectResponse;
import com.drarenor.athena.domain.event.EventRequest;
import com.drarenor.athena.domain.event.EventScriptRequest;
import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.domain.event.GetDataStructRequest;
import com.drarenor.athena.domain.event.SubscribeProcessPageList;
import com.drarenor.athena.domain.event.SubscribeProcessPageListResponse;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.enums.StandardEventTypeEnum;
import com.drarenor.athena.listener.IndividualListener.IndividualPublisher;
import com.drarenor.athena.listener.IndividualListener.UpdateStandardEvInfo;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.listener.businessListener.BusinessDirPublisher;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.dataView.impl.DataViewServiceImpl;
import com.drarenor.athena.service.event.EventServcie;
import com.drarenor.athena.service.sourceTree.BusinessDirOtherServiceImpl;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.TranslateUtil;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class EventServcieImpl implements EventServcie {
	/**
	 * Event documents: lookup by eventId or objectId, insert, update, delete, count and paged
	 * find.
	 */
	@Resource
	private EventMongoDao eventMongoDao;

	/**
	 * Subscriptions of processes to events; consulted before deletion and copied along with
	 * events.
	 */
	@Resource
	private EventSubscribeMongoDao eventSubscribeMongoDao;

	/**
	 * Publishes directory-tree notifications for created, edited and deleted events.
	 */
	@Autowired
	private BusinessDirPublisher businessDirPublisher;

	@Resource
	@Lazy
	private PageDesignModelDao pageDesignModelDao;

	@Autowired
	private TranslateService translateService;

	@Autowired
	private BusinessMongoDao businessMongoDao;

	@Autowired
	private TranslateUtil translateUtil;
	
	@Autowired
	private BusinessDirOtherServiceImpl businessDirOtherService;
	
	/**
	 * Used only to resolve the page design model by code and serviceCode in the
	 * resource_perspective branch of eventAddOrUpdate.
	 */
	@Autowired
	private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
	
	@Autowired
	private BuildGeneratorCodeUtil buildGeneratorCodeUtil;
	
	/**
	 * Carries standard-event updates to individual cases in eventAddOrUpdate.
	 */
	@Autowired
	private IndividualPublisher individualPublisher;

	/**
	 * Creates an event when eventId is empty, otherwise updates an existing one. On create it
	 * returns eventPath and businessCode; on update the returned map stays empty.
	 */
	@Override
	public Map<String, String> eventAddOrUpdate(Event event) {
		Map<String,String> result = new HashMap<>();
		PageDesignModel model = null;
		String businessCode = event.getBizCode();
		// In the resource_perspective flow the model is found by modelId and serviceCode, and the
		// business code is then derived. Any other source finds the model through the event's
		// bizCode.
		if("resource_perspective".equals(event.getAddSourceType())) {
			// With no modelId the event has no model to attach to, so it is flagged as belonging
			// to a custom directory and model stays null.
			if(event.getModelId() == null) {
				event.setIsCustomDir(Boolean.TRUE);
			}else{
				Criteria criteria = Criteria.where("code").is(event.getModelId())
						.and("serviceCode").is(event.getServiceCode());
				model = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(criteria), PageDesignModel.class);
			}
			// Priority for the business code: the model's related business code, then the bizCode
			// sent in the request, then a lookup by source type and application.
			if(model != null && model.getRelateBusinessCode() != null) {
				businessCode = model.getRelateBusinessCode();
			}else if(StringUtils.isBlank(businessCode)){
				//未传业务目录编码时，按来源类型和应用查询对应的业务目录
				businessCode = businessDirOtherService.returnBusinessCode(event.getAddSourceType(), event.getApplication());
			}
			// Written back so the directory lookup, the insert and the returned path below all use
			// the resolved code.
			event.setBizCode(businessCode);
		}else{
			model = pageDesignModelDao.queryByBizCode(event.getBizCode());
		}
		// An empty eventId marks a new event. The id is built from the application and the user's
		// custom code, so the same custom code gives the same id, and that id must not exist yet.
		if (StringUtils.isEmpty(event.getEventId())) {
			String eventId = buildGeneratorCodeUtil.createStandardCodeOfEvent(event.getApplication(), event.getCustomCode(), "custom");
			Event even = eventMongoDao.findByEventId(eventId);
			if (Objects.nonNull(even)) {
				throw new BusinessException("代号已存在，请重新输入");
			}
			// Without a resolved model no body schema is generated, and the event keeps whatever
			// eventBodyExplain it arrived with.
			if(model != null) {
				event.setEventBodyExplain(generateEventBodyExplain(event.getDataStruct(),model));
            }
			event.setEventId(eventId);
			event.setAutoGenerateFlag(false);
			//人工建立的事件默认为禁用 需要手动启用
            event.setEventEnable("N");
            BusinessDirModel businessDirModelQuery = businessMongoDao.findByCode(event.getBizCode());
            // Copies the directory's display name. Its multilingual name is stored under the
            // "businessName" key, but only when both the directory and the event already carry a
            // lang map.
            if(businessDirModelQuery != null) {
                event.setBusinessName(businessDirModelQuery.getBusinessName());
                if(MapUtils.isNotEmpty(businessDirModelQuery.getLang()) && MapUtils.isNotEmpty(event.getLang())) {
                    MultiLanguageDTO nameMultiLanguageDTO = businessDirModelQuery.getLang().get("name");
                    event.getLang().put("businessName", nameMultiLanguageDTO);
                }
				event.setEventName(event.getEventName());
            }
			eventMongoDao.insert(event);
			RecordCommitLocal.add(new OperationRecordWrapper(event.getApplication(), "eventTemplate", event, "create"));
			// The directory tree is notified only when a business code was resolved; a
			// custom-directory event with no code is stored but not published.
			if(StringUtils.isNotBlank(businessCode)) {
				BusinessDirEvent businessDirEvent = new BusinessDirEvent();
				businessDirEvent.setBusinessCode(businessCode);
				businessDirEvent.setCode(eventId);
				businessDirEvent.setType(BusinessDirEnum.EVENT.getType());
				businessDirEvent.setOperationType("create");
				businessDirPublisher.businessDirPublish(businessDirEvent);
			}
			// The stored record is read back to get its objectId, which forms the last segment of
			// the returned path: the event path prefix, then bizCode, a slash and objectId.
			Event eve = eventMongoDao.findByEventId(eventId);//返回新建事件的路径
			String path = BusinessDirEnum.EVENT.getPath() + event.getBizCode() + "/" + eve.getObjectId();
			result.put("eventPath",path);
			result.put("businessCode",event.getBizCode());
		}else{
			// Updating requires the eventId to exist already; the incoming event then replaces the
			// stored one through eventMongoDao.update.
			Event eve = eventMongoDao.findByEventId(event.getEventId());
			if (Objects.isNull(eve)) {
				throw new BusinessException("This event does not exist");
			}
			eventMongoDao.update(event);
			RecordCommitLocal.add(new OperationRecordWrapper(event.getApplication(), "eventTemplate", event, "update"));
			if(StringUtils.isNotBlank(businessCode)) {
				BusinessDirEvent businessDirEvent = new BusinessDirEvent();
				businessDirEvent.setBusinessCode(businessCode);
				businessDirEvent.setType(BusinessDirEnum.EVENT.getType());
				businessDirEvent.setCode(event.getEventId());
				businessDirEvent.setOperationType("edit");
				businessDirPublisher.businessDirPublish(businessDirEvent);
			}
			//如果 事件类型 是 标准事件，不是个案事件，需要发布监听到各个个案 标准事件下
			if(!Boolean.TRUE.equals(CurThreadInfoUtils.getIndividualCase()) && "standard".equalsIgnoreCase(event.getEventType())){
				UpdateStandardEvInfo updateStandardEvInfo = new UpdateStandardEvInfo();
				updateStandardEvInfo.setApplication(event.getApplication());
				updateStandardEvInfo.setBizCode(event.getBizCode());
				updateStandardEvInfo.setEventId(event.getEventId());
				updateStandardEvInfo.setStdBranch(CurThreadInfoUtils.getBranchKey());
				individualPublisher.publishUpdateStandardEvEvent(updateStandardEvInfo);
			}
		}
		return result;
	}

	/**
	 * 生成事件主体说明
	 */
	private EventBodyExplain generateEventBodyExplain(String dataStruct, PageDesignModel pageDesignModel) {
		EventBodyExplain eventBodyExplain = new EventBodyExplain();
		eventBodyExplain.setData_name(pageDesignModel.getCode());
        eventBodyExplain.setData_type("object");
        eventBodyExplain.setRequired("true");
        eventBodyExplain.setFullPath(pageDesignModel.getCode());
        eventBodyExplain.setIs_array(true);
        eventBodyExplain.setIs_datakey("false");
        eventBodyExplain.setIs_businesskey(false);
        eventBodyExplain.setDescription(pageDesignModel.getModel().getComment());
		Map<String, Map<String, String>> lang = pageDesignModel.getModel().getLang();
		Map<String,String> comment = lang.get("comment");
		// Round-trips through JSON to turn the plain language-to-text map into a MultiLanguageDTO.
		MultiLanguageDTO multiLanguageDTO = JSONObject.parseObject(JSON.toJSONString(comment), MultiLanguageDTO.class);
		Map<String,MultiLanguageDTO> descriptionLang = new HashMap<>();
		descriptionLang.put("description",multiLanguageDTO);
		eventBodyExplain.setLang(descriptionLang);
		// Field descriptions are translated in one batch call; the result is keyed by model name
		// plus field id and is looked up in getEventField.
		Map<String, String> transReq = new HashMap<>();
		Map<String, Map<String, MultiLanguageDTO>> fieldNameLang = translateService.translateBatch(translateUtil.getTranslateRequest
				(pageDesignModel.getModel(), transReq, pageDesignModel.getServiceCode()), "description");
		eventBodyExplain.setField(
				getEventField(pageDesignModel.getCode(), dataStruct, pageDesignModel.getModel(), fieldNameLang));
		return eventBodyExplain;
	}

	/**
	 * Previews the body schema for a model chosen by modelId and serviceCode without saving
	 * anything; an unknown model raises an error.
	 */
	@Override
	public EventBodyExplain getDataStruct(GetDataStructRequest request) {
		PageDesignModel model = pageDesignModelDao.queryModelByCodeNoNeedGroup(
				request.getModelId(), request.getServiceCode());
		if(Objects.isNull(model)){
			throw new BusinessException("模型不存在");
		}
		return generateEventBodyExplain(request.getDataStruct(), model);

	}

	@Override
	public Map<String, String> getEventScript(EventScriptRequest eventScriptRequest) {
		String eventId = eventScriptRequest.getEventId();
		if (StringUtils.isBlank(eventId)) {
			throw new BusinessException("请带入事件ID");
		} else {
			Event even = eventMongoDao.findByEventId(eventId);
			if (Objects.isNull(even)) {
				throw new BusinessException("事件不存在");
			}
			String eventType = even.getEventType();
			String modelId = "";
			// Standard event ids are built by generateEventId as
			// "/application/md/serviceCode/code/type". Splitting "/app1/md/svc/order/create" on
			// "/" gives "", "app1", "md", "svc", "order", "create", so index 4 is the model code
			// "order".
			if ("standard".equals(eventType)) {
				String[] split = eventId.split("/");
				modelId = split[4];
			} else {
				// Other events take the model name from the stored body schema; when there is
				// none, modelId stays empty and the script's eventBody key is an empty string.
				EventBodyExplain eventBodyExplain = even.getEventBodyExplain();
				if (eventBodyExplain != null && StringUtils.isNotBlank(eventBodyExplain.getData_name())) {
					modelId = eventBodyExplain.getData_name();
				}
			}

			String application = eventScriptRequest.getApplication();

			String requestPath = "var data = [];\n" +
					"var tenantId = $(tenantId);\n" +
					"var request = {\n" +
					"    \"std_data\": {\n" +
					"    \"parameter\": {\n" +
					"    \"eventId\":\"#{eventId}\",\n" +
					"    \"eventHeader\":{\n" +
					"      \"traceId\":uuid(),\n" +
					"      \"eventSendTime\":new Date(),\n" +
					"      \"appId\":\"#{application}\",\n" +
					"      \"tenantId\": tenantId\n" +
					"    },\n" +
					"    \"eventBody\":{\n" +
					"    \"#{modelId}\":{}\n" +
					"          }\n" +
					"        }\n" +
					"      }\n" +
					"};\n" +
					"return request;";

			// The response template treats execution code "0" with a non-empty parameter list as
			// success, and anything else as failure carrying the execution description. It
			// receives no substitutions.
			String responsePath = "var response = $(response);\n" +
                    "var tSuccess = true;\n" +
                    "var tErrorMessage = \"\";\n" +
                    "var data=[];\n" +
                    "\n" +
                    "if(response['std_data']['execution']['code'] == \"0\"){\n" +
                    "tErrorMessage = 'Success';\n" +
                    "data = response[\"std_data\"][\"parameter\"][\"xxx\"];\n" +
                    "if(data.length==0){\n" +
                    "tSuccess = false;\n" +
                    "}\n" +
                    "}else{\n" +
                    "tSuccess = false;\n" +
                    "tErrorMessage = response['std_data']['execution']['description'];\n" +
                    "}\n" +
                    "\n" +
                    "return {\n" +
                    "\"success\" : tSuccess,\n" +
                    "\"errorMessage\" : tErrorMessage\n" +
                    "};";

            String requestScript = requestPath.replace("#{eventId}", eventId)
                    .replace("#{application}",application)
                    .replace("#{modelId}",modelId);
			String responseScript = responsePath;
			Map<String, String> resultMap = new HashMap<>();
			resultMap.put("requestScript",requestScript);
			resultMap.put("responseScript",responseScript);
			resultMap.put("eventId",eventId);
			return resultMap;
		}
	}

	/**
	 * Turns a model's fields into event fields, recursing into child models for collection fields.
	 * fullPath grows one segment per level, for example "order" to "order.items" to
	 * "order.items.sku".
	 */
	private List<EventField> getEventField(String path, String dataStruct, Model model,Map<String, Map<String, MultiLanguageDTO>> fieldNameLang) {
		List<String> mainPkMember = new ArrayList<>();
		List<ModelIndex> index = model.getIndex();
		if (CollUtil.isNotEmpty(index)) {
			// Only the last index of type unique, compared without regard to case, supplies the
			// key members; with no such index no field is marked as a data or business key.
			for (ModelIndex modelIndex : index) {
				if (StringUtils.equalsIgnoreCase(modelIndex.getType(), "unique")) {
					mainPkMember = modelIndex.getMember();
				}
			}
		}
		List<ModelField> fields = model.getFields();

		List<EventField> eventFields = new ArrayList<>();
		for (ModelField modelField : fields) {
			// The "standard" data structure is flat, so collection fields and their child models
			// are left out entirely.
			if ("standard".equals(dataStruct) && FieldTypeEnum.COLLECTION.getCode().equals(modelField.getType())) {
				continue;
			}

			EventField eventField = new EventField();
			eventField.setData_name(modelField.getFieldId());
			if (FieldTypeEnum.COLLECTION.getCode().equals(modelField.getType())) {
				eventField.setData_type("object");
				eventField.setIs_array(true);
				eventField.setIs_collection(true);
			} else {
				// Scalar field types are mapped through the data view type table; a type missing
				// from that table leaves data_type null.
				eventField.setData_type(DataViewServiceImpl.getDataTypeMap().get(modelField.getFieldType()));
				eventField.setIs_array(false);
			}

			eventField.setDescription(modelField.getFieldName());
			eventField.setFullPath(path + "." + modelField.getFieldId());
			// The translation key is the model name, a dot and the field id, matching the keys
			// that translateBatch produced for this model in generateEventBodyExplain.
			eventField.setLang(fieldNameLang.get(model.getName() + "." + modelField.getFieldId()));
			eventField.setIsSystem(modelField.getIsSystem());
			if (mainPkMember.contains(modelField.getFieldId())) {
				eventField.setIs_datakey("true");
				eventField.setIs_businesskey(true);
			} else {
				eventField.setIs_datakey("false");
				eventField.setIs_businesskey(false);
			}
			eventField.setUnique(modelField.getUnique());
			if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(modelField.getType())) {
				eventField.setIsQuoteField(true);
			}
			// A collection field takes its sub-fields from the first child model whose name equals
			// the field id; if no child matches, the field has no nested list.
			if (FieldTypeEnum.COLLECTION.getCode().equals(modelField.getType())) {
				List<Model> collect = model.getChildren()
						.stream().filter(e -> StringUtils.equals(e.getName(), modelField.getFieldId()))
						.collect(Collectors.toList());
				if (!CollectionUtils.isEmpty(collect)) {
					Model subModel = collect.get(0);
					String newPath = path + "." + subModel.getName();
					eventField.setField(getEventField(newPath, dataStruct, collect.get(0),fieldNameLang));
				}
			}
			eventFields.add(eventField);
		}
		return eventFields;
	}


	@Override
	public Event eventDetail(EventRequest request) {
		return eventMongoDao.eventDetail(request.getId());
	}

	/**
	 * Refuses deletion while any process subscribes to the event, or when the event was generated
	 * automatically. Otherwise it deletes, records a JSON copy of the removed event and tells the
	 * directory tree.
	 */
	@Override
	@OperationRecordCommit
	public void eventDelete(EventRequest request) {
		Event eve = eventMongoDao.eventDetail(request.getId());
		if (Objects.isNull(eve)) {
			throw new BusinessException("This event does not exist");
		}
		List<EventSubscribe> eventSubscribes = eventSubscribeMongoDao.find(new Query(Criteria.where("eventId")
				.is(eve.getEventId())), EventSubscribe.class);
		// Subscriptions are matched on the business eventId, not on the objectId used to load the
		// event.
		if (!CollectionUtils.isEmpty(eventSubscribes)){
			throw new BusinessException("The event can not be deleted by a process reference");
		}
		if(Boolean.TRUE.equals(eve.getAutoGenerateFlag())){
			throw new BusinessException("Automatically generated events can not be deleted");
		}
		eventMongoDao.eventDelete(request.getId());
		RecordCommitLocal.add(new OperationRecordWrapper(eve.getApplication(), "eventTemplate", JSON.parseObject(JSON.toJSONString(eve)), "delete"));
		BusinessDirEvent businessDirEvent = new BusinessDirEvent();
		businessDirEvent.setBusinessCode(eve.getBizCode());
		businessDirEvent.setType(BusinessDirEnum.EVENT.getType());
		businessDirEvent.setCode(eve.getEventId());
		businessDirEvent.setOperationType("delete");
		businessDirPublisher.businessDirPublish(businessDirEvent);
	}

	@Override
	public void eventSubscribe(EventSubscribe eventSubscribe) {
		eventSubscribeMongoDao.eventSubscribe(eventSubscribe);
	}

	@Override
	public List<Event> eventListQuery(EventRequest request) {
		return eventMongoDao.eventListQuery(request.getApplication(),request.getBusinessCode());
	}

	/**
	 * Pages events of one application, filtered by a case-insensitive substring of eventId or
	 * eventName and sorted by createDate ascending.
	 */
	@Override
	public EventPageSelectResponse eventPageList(EventPageSelectRequest request) {
		Integer pageNum = request.getPageNum();
		Integer pageSize = request.getPageSize();
		Criteria criteria = Criteria.where("application").is(request.getApplication());
		if (StringUtils.isNotEmpty(request.getKeyWord())) {
			// 模糊匹配名称或编号 忽略大小写
			Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getKeyWord()) + ".*$", Pattern.CASE_INSENSITIVE);
			criteria.orOperator(
					Criteria.where("eventId").regex(pattern),
					Criteria.where("eventName").regex(pattern)
			);
		}
		Query query = new Query(criteria);
		// The count runs before skip and limit are applied, so total covers every match, not just
		// the page. With pageNum 3 and pageSize 10, skip is 20 and rows 21 to 30 are returned;
		// pageNum is 1-based.
		long count = eventMongoDao.count(query, Event.class);
		query.with(Sort.by(Sort.Direction.ASC, "createDate"))
				.skip((pageNum - 1) * pageSize)
				.limit(pageSize);
		List<Event> events = eventMongoDao.find(query);
		EventPageSelectResponse response = new EventPageSelectResponse();
		response.setEventList(events);
		response.setTotal(count);
		return response;
	}

	@Override
	public Object subscribeProcessPageList(SubscribeProcessPageList request) {
		Event eve = eventMongoDao.eventDetail(request.getId());
		if (Objects.isNull(eve)) {
			throw new BusinessException("This event does not exist");
		}
		Integer pageNum = request.getPageNum();
		Integer pageSize = request.getPageSize();
		Criteria criteria = Criteria.where("eventId").is(eve.getEventId());
		Query query = new Query(criteria);
		if (StringUtils.isNotEmpty(request.getKeyWord())) {
			// 模糊匹配流程名称、流程类型或编辑人 忽略大小写
			Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getKeyWord()) + ".*$", Pattern.CASE_INSENSITIVE);
			// The keyword condition is added to the same Criteria object the query already holds,
			// and the count and the find both run on that query.
			criteria.orOperator(
					Criteria.where("processName").regex(pattern),
					Criteria.where("processType").regex(pattern),
					Criteria.where("editBy").regex(pattern)
			);
		}
		long count = eventSubscribeMongoDao.count(query, EventSubscribe.class);
		query.with(Sort.by(Sort.Direction.ASC, "createDate"))
				.skip((pageNum - 1) * pageSize)
				.limit(pageSize);
		List<EventSubscribe> events = eventSubscribeMongoDao.find(query,EventSubscribe.class);

		return SubscribeProcessPageListResponse.builder()
				.processList(events)
				.total(count)
				.build();
	}

	@Override
	public void updateEventPublishState(String eventId) {
		Event event = eventMongoDao.findByEventId(eventId);
		if(Objects.isNull(event)){
			return;
		}
		event.setPublishFlag(true);
		event.setPublishTime(new Date());
		eventMongoDao.update(event);

	}

	@Override
	public void generateStandardEvents(PageDesignModel pageDesignModel) {
		List<Event> standardEvents = new ArrayList<>();
		for(StandardEventTypeEnum eventTypeEnum:StandardEventTypeEnum.values()){
			if ("common".equals(eventTypeEnum.getCategory())) {
				Event event = generateEvent(eventTypeEnum, pageDesignModel);
				standardEvents.add(event);
			}
			if (eventTypeEnum.getCategory().equals(pageDesignModel.getModelType())) {
				standardEvents.add(generateEvent(eventTypeEnum, pageDesignModel));
			}
		}
		eventMongoDao.insertBatch(standardEvents);
		String businessCode = pageDesignModel.getRelateBusinessCode();
		// This directory notification carries no code, unlike the per-event notifications
		// elsewhere in the class.
		if(StringUtils.isNotBlank(businessCode)) {
			BusinessDirEvent businessDirEvent = new BusinessDirEvent();
			businessDirEvent.setBusinessCode(businessCode);
			businessDirEvent.setType(BusinessDirEnum.EVENT.getType());
			businessDirEvent.setOperationType("create");
			businessDirPublisher.businessDirPublish(businessDirEvent);
		}

	}

	private Event generateEvent(StandardEventTypeEnum eventTypeEnum,PageDesignModel pageDesignModel) {
		Event event = new Event();
		String eventId = generateEventId(pageDesignModel.getCode(), pageDesignModel.getApplication(),
				eventTypeEnum.getEventType(), pageDesignModel.getServiceCode());
		String eventName = eventTypeEnum.getEventName();
		Map<String,String> content = new HashMap<>();
		content.put("eventName", eventName);
		Map<String, Map<String, MultiLanguageDTO>> eventNameLang = translateService.translateBatch(content, "eventName");
		event.setEventId(eventId);
		event.setEventName(eventName);
		event.setLang(eventNameLang.get("eventName"));
		event.setEventLevel("application");
		event.setEventOwner(pageDesignModel.getApplication());
		//标准事件默认启用
		event.setEventEnable("Y");
		event.setAdpTenantId(pageDesignModel.getTenantId());
		event.setApplication(pageDesignModel.getApplication());
		event.setBizCode(pageDesignModel.getRelateBusinessCode());
		event.setModelId(pageDesignModel.getCode());
		event.setServiceCode(pageDesignModel.getServiceCode());
		BusinessDirModel businessDirModelQuery = businessMongoDao.findByCode(event.getBizCode());
		if(businessDirModelQuery != null) {
			event.setBusinessName(businessDirModelQuery.getBusinessName());
			if(MapUtils.isNotEmpty(businessDirModelQuery.getLang()) && MapUtils.isNotEmpty(event.getLang())) {
				MultiLanguageDTO nameMultiLanguageDTO = businessDirModelQuery.getLang().get("name");
				event.getLang().put("businessName", nameMultiLanguageDTO);
			}
		}
		event.setEventType("standard");
		event.setDataStruct("standard");
		event.setSupportExtend(false);
		event.setAutoGenerateFlag(true);
		event.setCreateDate(new Date());
		event.setEventBodyExplain(generateEventBodyExplain(event.getDataStruct(), pageDesignModel));
		Event eventDb = eventMongoDao.findByEventId(eventId);
		if(Objects.nonNull(eventDb)){
			event.setEventEnable(eventDb.getEventEnable());
			event.setEventName(eventDb.getEventName());
			event.getLang().put("eventName",eventDb.getLang().get("eventName"));
		}
		return event;
	}

	/**
	 * Builds the standard event id; application "app1", service "svc", model "order" and type
	 * "create" give "/app1/md/svc/order/create". getEventScript depends on this segment order.
	 */
	private String generateEventId(String code,String application,String type,String serviceCode){
		StringBuilder stringBuilder = new StringBuilder("/");
		return stringBuilder.append(application)
				.append("/")
				.append("md")
				.append("/")
				.append(serviceCode)
				.append("/")
				.append(code)
				.append("/")
				.append(type).toString();
	}

	@Override
	public void eventDeleteOfObjTree(String id) {
		Event eve = eventMongoDao.eventDetail(id);
		if (null == eve) {
			return;
		}
		eventMongoDao.eventDelete(id);
		RecordCommitLocal.add(new OperationRecordWrapper(eve.getApplication(), "eventTemplate", JSON.parseObject(JSON.toJSONString(eve)), "delete"));

	}

	@Override
	public void copyEvent(ApplicationCopyMappingDto applicationCopyMappingDto) {
		List<Event> events = eventMongoDao.eventListQuery(applicationCopyMappingDto.getSourceAppCode(), applicationCopyMappingDto.getBusinessCode());
		if(CollUtil.isNotEmpty(events)){
			events.forEach(x->{
				String eventId = x.getEventId();
				//给新的应用生成该事件在目标应用下对应的mappingId作为objectId进行替换
				x.setObjectId(applicationCopyMappingDto.getMapping().get(x.getObjectId()));
				x.setCreateBy(null);
				x.setCreateDate(null);
				x.setEditBy(null);
				x.setEditDate(null);
				// After serialising, every mapping key found anywhere in the JSON text is replaced
				// with its value, so references to other copied objects are rewritten as well.
				// Keys are used as regular expressions by replaceAll.
				String value =applicationCopyMappingDto.getGson().toJson(x);
				for(Map.Entry<String,String> entry:applicationCopyMappingDto.getMapping().entrySet()){
					value = value.replaceAll(entry.getKey(),entry.getValue());
				}
				x = applicationCopyMappingDto.getGson().fromJson(value, Event.class);
				eventMongoDao.insert(x);
				//根据源eventId，去查询该事件下的所有订阅流程配置
				List<EventSubscribe> eventSubscribes = eventSubscribeMongoDao.find(new Query(Criteria.where("eventId").is(eventId)),EventSubscribe.class);
				//若不存在订阅流程则直接返回
				if(CollUtil.isEmpty(eventSubscribes)){
					// Returns from this event's lambda only, so the loop carries on with the next
					// event.
					return ;
				}
				eventSubscribes.forEach(eventSubscribe -> {
					//从源应用共享到目标应用 需要清空objectId和创建人信息
					eventSubscribe.setObjectId(null);
					eventSubscribe.setCreateBy(null);
					eventSubscribe.setCreateDate(null);
					eventSubscribe.setEditBy(null);
					eventSubscribe.setEditDate(null);
					String eventSubscribeValue =applicationCopyMappingDto.getGson().toJson(eventSubscribe);
					//需要针对eventSubscribe中的eventId objectId同样进行mapping处理
					for(Map.Entry<String,String> entry:applicationCopyMappingDto.getMapping().entrySet()){
						eventSubscribeValue = eventSubscribeValue.replaceAll(entry.getKey(),entry.getValue());
					}
					eventSubscribe= applicationCopyMappingDto.getGson().fromJson(eventSubscribeValue, EventSubscribe.class);
					eventSubscribeMongoDao.eventSubscribe(eventSubscribe);
				});
			});
		}
	}

	@Override
	public void queryEventMappingByApplication(ApplicationCopyMappingDto applicationCopyMappingDto) {
		List<Event> events = eventMongoDao.eventListQuery(applicationCopyMappingDto.getSourceAppCode(), null);
		if(CollUtil.isNotEmpty(events)){
			for(Event event : events){
				applicationCopyMappingDto.getMapping().put(event.getObjectId(), IdUtil.fastSimpleUUID());
			}
		}

	}
}
