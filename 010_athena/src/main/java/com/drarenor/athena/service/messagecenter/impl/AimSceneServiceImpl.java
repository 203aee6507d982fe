/*
 * Manages notification scenes that come from two sources: application-level scenes stored locally
 * in MongoDB, and platform-level scenes fetched through EmcServiceApiHelper. Application scenes
 * are created, copied, updated, listed page by page and deleted directly in the scene collection.
 * For platform scenes, only the per-application disabled state is kept locally, as a record whose
 * type.sourceId holds the platform scene id. The listing methods join scenes with their trigger
 * events (local AimEvent documents or the remote platform event list) and with the "sceneChannels"
 * preset data to build localized event and channel names. queryAimSceneDetail is the shared
 * lookup: it picks the remote or local source by event level and throws BusinessException when the
 * scene or its type is missing.
 */
package com.drarenor.athena.service.messagecenter.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.AimSceneConstant;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.messageCenter.AimEventMongoDao;
import com.drarenor.athena.dao.mongodao.messageCenter.AimSceneMongoDao;
import com.drarenor.athena.dao.mongodao.messageCenter.AimSceneProcessRelationMongoDao;
import com.drarenor.athena.domain.event.EventBodyExplain;
import com.drarenor.athena.domain.messagecenter.AimEvent;
import com.drarenor.athena.domain.messagecenter.AimScene;
import com.drarenor.athena.domain.messagecenter.AimSceneProcessRelation;
import com.drarenor.athena.domain.messagecenter.AimSceneSendContent;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.messagecenter.EventLevelEnum;
import com.drarenor.athena.http.EmcServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.service.messagecenter.AimEventService;
import com.drarenor.athena.service.messagecenter.AimSceneService;
import com.drarenor.athena.service.messagecenter.dto.AimSceneListDto;
import com.drarenor.athena.service.messagecenter.dto.AimSceneUpdateDto;
import com.drarenor.athena.service.messagecenter.vo.AimSceneVo;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.SnowFlake;
import com.drarenor.athena.utils.SwitchDatabaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AimSceneServiceImpl implements AimSceneService {
    @Autowired
    private AimSceneMongoDao aimSceneMongoDao;
    @Autowired
    private AimEventMongoDao aimEventMongoDao;
    /**
     * Remote source of platform scene lists, platform scene details and platform events.
     */
    @Autowired
    private EmcServiceApiHelper emcServiceApiHelper;
    /**
     * Links between scenes and processes, checked before a scene may be removed.
     */
    @Autowired
    private AimSceneProcessRelationMongoDao aimSceneProcessRelationMongoDao;
    /**
     * Supplies the sceneChannels preset that maps channel value codes to labels in each language.
     */
    @Autowired
    private PresetDataService presetDataService;
    @Autowired
    private AimEventService aimEventService;
    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    /**
     * 新增场景
     * @param aimScene
     */
    @Override
    public AimScene addAimScene(AimScene aimScene) {
        // Both identifiers come from one snowflake value n. The sid holds n as a decimal string
        // and is the key the other methods pass to findById. The id and athenaMessageId both
        // become "SC_" + n, so a new scene starts out as the only holder of its athenaMessageId.
        long newId = SnowFlake.getInstance().newId();
        String nextId = "SC_" + newId;
        aimScene.getType().setSid(String.valueOf(newId));
        aimScene.getType().setId(nextId);
        aimScene.getType().setAthenaMessageId(nextId);
        return aimSceneMongoDao.insert(aimScene);
    }

    /**
     * 修改场景(不修改事件)
     * @param aimScene
     */
    @Override
    public void updateApplicationAimScene(AimScene aimScene) {
        // 查询此场景
        AimScene aimSceneQuery = aimSceneMongoDao.findById(aimScene.getType().getSid());
        // The existence check goes by sid. The document that is saved is the incoming object, not
        // aimSceneQuery, so nothing from the stored copy is merged into it.
        if (null == aimSceneQuery) {
            throw new BusinessException("当前场景不存在");
        }
        aimSceneMongoDao.save(aimScene);
    }

    /**
     * 启用停用
     * @param aimSceneUpdateDto
     */
    @Override
    public void updateStatus(AimSceneUpdateDto aimSceneUpdateDto) {
        String sceneId = aimSceneUpdateDto.getSceneId();
        Boolean disabled = aimSceneUpdateDto.getDisabled();
        Integer eventLevel = aimSceneUpdateDto.getEventLevel();
        String application = aimSceneUpdateDto.getApplication();
        // Application scenes are toggled in place by sid. A missing scene is ignored silently
        // here, whereas the other lookups throw.
        if (EventLevelEnum.APPLICATION.getLevel().equals(eventLevel)) {
            AimScene aimScene = aimSceneMongoDao.findById(sceneId);
            if (null != aimScene) {
                aimScene.getType().setDisabled(aimSceneUpdateDto.getDisabled());
                aimSceneMongoDao.save(aimScene);
            }
        } else if (EventLevelEnum.PLATFORM.getLevel().equals(eventLevel)) {
            // 查询平台场景
            AimScene aimSceneQuery = queryAimSceneDetail(sceneId, EventLevelEnum.PLATFORM.getLevel());
            // A platform scene lives remotely, so its per-application state is kept as local
            // records whose type.sourceId is the platform id. The remote lookup above has already
            // thrown if the scene is unknown.
            String id = aimSceneQuery.getType().getId();
            Query query = new Query();
            query.addCriteria(Criteria.where("type.sourceId").is(id).and("type.eventLevel").is(EventLevelEnum.PLATFORM.getLevel()).and("application").is(application));
            List<AimScene> aimScenes = aimSceneMongoDao.findByQuery(query);
            /**
             * 如果数据存在 且启用 则删除此场景
             */
            if (!disabled && CollectionUtils.isNotEmpty(aimScenes)) {
                // Enabling removes every matching local record. With no record left,
                // getAimSceneDetail and queryPlatformAimScenes report the remote disabled value.
                aimSceneMongoDao.removeByQuery(query);
            }
            /**
             * 如果数据不存在 且停用 则新增此场景
             */
            if (disabled && CollectionUtils.isEmpty(aimScenes)) {
                // 新增此场景
                aimSceneQuery.getType().setSourceId(id);
                // Disabling stores the fetched platform scene itself as the marker, under a fresh
                // sid, while its id stays the platform id. Example: disabling platform scene SC_5
                // for application X inserts a record with sourceId SC_5, application X, disabled
                // true and replaceSource true. The isEmpty check keeps a repeated disable from
                // adding a second record.
                aimSceneQuery.getType().setSid(String.valueOf(SnowFlake.getInstance().newId()));
                aimSceneQuery.getType().setDisabled(true);
                aimSceneQuery.getType().setReplaceSource(true);
                aimSceneQuery.setApplication(application);
                aimSceneMongoDao.insert(aimSceneQuery);
            }
        }
    }

    @Override
    public List<AimSceneVo> queryAllOpenAimScenes(String application) {
        // For an individual-case thread, the application code is replaced by its source
        // application when one is recorded, so the scenes are read from the application it was
        // derived from.
        if(CurThreadInfoUtils.getIndividualCase()){
            Application op8IdentifierApplication = applicationMongoDao.selectByCode(application);
            if(Objects.nonNull(op8IdentifierApplication)){
                String sourceApplication = op8IdentifierApplication.getSourceApplicationCode();
                if(StringUtils.isNotBlank(sourceApplication)){
                    application = sourceApplication;
                }
            }
        }
        List<String> platformAthenaMessageIds = AimSceneConstant.PLATFORM_ATHENA_MESSAGE_IDS;
        // Only enabled, application-level scenes that have a trigger are returned, and
        // athenaMessageIds listed in PLATFORM_ATHENA_MESSAGE_IDS are excluded.
        Criteria criteriaApplication = Criteria.where("application").is(application)
                .and("type.eventLevel").is(EventLevelEnum.APPLICATION.getLevel())
                .and("type.disabled").is(false)
                .and("type.triggerId").ne(null)
                .and("type.athenaMessageId").nin(platformAthenaMessageIds);
        // The query runs against the standard database through SwitchDatabaseUtils rather than the
        // current one.
        List<AimScene>aimSceneApplications = SwitchDatabaseUtils.switchStandardDatabase(() -> aimSceneMongoDao.findByQuery(new Query(criteriaApplication)));
        List<AimSceneVo> aimSceneVos = new ArrayList<>();
        // Copies made by copyAimScene keep the source's athenaMessageId, so several scenes can
        // share one. The merge keeps the scene with the earlier createDate, and the first one met
        // when the dates are equal. Example: createDates t1 < t2 under one id keep the t1 scene.
        if (CollectionUtils.isNotEmpty(aimSceneApplications)) {
            //保证，相同athenaMessageId的场景，只有一个
            Map<String, AimScene> messageIdAimSceneMap = aimSceneApplications.stream().collect(Collectors.toMap(
                    k->k.getType().getAthenaMessageId(), Function.identity(),(a,b)->a.getCreateDate().compareTo(b.getCreateDate())>0? b:a));
            // The VO id is the athenaMessageId here, unlike queryApplicationAimScenes, which uses
            // the sid. Only the name translation is copied, and the order follows the map rather
            // than the query.
            messageIdAimSceneMap.forEach((k,aimScene)->{
                AimSceneVo aimSceneVo = new AimSceneVo();
                aimSceneVo.setId(aimScene.getType().getAthenaMessageId());
                aimSceneVo.setName(aimScene.getType().getName());
                aimSceneVo.setSid(aimScene.getType().getSid());
                Map<String, MultiLanguageDTO<String>> lang = new HashMap<>();
                lang.put("name",aimScene.getType().getLang().get("name"));
                aimSceneVo.setLang(lang);
                aimSceneVos.add(aimSceneVo);
            });
        }
        return aimSceneVos;
    }

    @Override
    public JSONArray queryChannels() {
        // Each channel entry is read by the listing methods as a value code plus a lang object
        // holding en_US, zh_CN and zh_TW labels.
        PresetData presetData = presetDataService.getPresetDataObject("sceneChannels");
        if (null == presetData) {
            throw new BusinessException("渠道数据未配置");
        }
        // Serialising and re-parsing turns whatever type getObj returns into a fastjson JSONArray.
        return JSON.parseArray(JSON.toJSONString(presetData.getObj()));
    }

    @Override
    public JSONObject getAimSceneDetail(String sceneId, Integer eventLevel, String application) {
        AimScene aimScene = queryAimSceneDetail(sceneId, eventLevel);
        boolean triggerTimingIsEdit = true;
        //平台场景取应用下的启停状态，触发时机不允许编辑
        if (EventLevelEnum.PLATFORM.getLevel().equals(eventLevel)) {
            // For a platform scene, the remote disabled flag is replaced by this application's
            // local marker when one exists; only the first match is used.
            Criteria criteria = Criteria.where("application").is(application).and("type.eventLevel")
                    .is(EventLevelEnum.PLATFORM.getLevel())
                    .and("type.sourceId").is(aimScene.getType().getId());
            List<AimScene> aimScenes = aimSceneMongoDao.findByQuery(new Query(criteria));
            if (CollectionUtils.isNotEmpty(aimScenes)) {
                aimScene.getType().setDisabled(aimScenes.get(0).getType().getDisabled());
            }
            // Platform scenes never allow the trigger timing to be edited.
            triggerTimingIsEdit = false;
        } else if (EventLevelEnum.APPLICATION.getLevel().equals(eventLevel)) {
            //被复制过或由复制而来的场景，已配置触发时机时不允许修改
            long count = aimSceneMongoDao.findCountBySourceId(aimScene.getType().getId());
            // Editing is locked when the scene has been copied (another scene's sourceId is its
            // id) or is itself a copy, and a trigger is already set. An application scene without
            // a trigger stays editable either way.
            if ((count > 0 || StringUtils.isNotBlank(aimScene.getType().getSourceId()))
                    && StringUtils.isNotBlank(aimScene.getType().getTriggerId())) {
                triggerTimingIsEdit = false;
            }
        }
        // The scene is converted to a JSONObject so the triggerTimingIsEdit flag can sit beside
        // its own fields.
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(aimScene));
        jsonObject.put("triggerTimingIsEdit", triggerTimingIsEdit);
        return jsonObject;
    }

    @Override
    public AimScene copyAimScene(AimSceneUpdateDto aimSceneUpdateDto) {
        // The source may be a platform scene fetched remotely or a local application scene. Either
        // way, the fetched object is changed in place and inserted as a new application-level
        // document.
        AimScene aimScene = queryAimSceneDetail(aimSceneUpdateDto.getSceneId(), aimSceneUpdateDto.getEventLevel());
        if (StringUtils.isBlank(aimScene.getType().getTriggerId())) {
            throw new BusinessException("当前场景未配置触发时机，不可复制");
        }
        String id = aimScene.getType().getId();
        long newId = SnowFlake.getInstance().newId();
        aimScene.getType().setSid(String.valueOf(newId));
        aimScene.getType().setId("SC_" + newId);
        // Clearing objectId means the insert does not carry over the source document's key.
        aimScene.setObjectId(null);
        // sourceId records the source's id, which getAimSceneDetail later uses to lock trigger
        // timing on both scenes. athenaMessageId is not reset, so the copy shares it with its
        // source.
        aimScene.getType().setSourceId(id);
        aimScene.getType().setEventLevel(EventLevelEnum.APPLICATION.getLevel());
        aimScene.setApplication(aimSceneUpdateDto.getApplication());
        aimScene.getType().setName(aimSceneUpdateDto.getName());
        aimScene.getType().setDescription(aimSceneUpdateDto.getDescription());
        aimScene.getType().setLang(aimSceneUpdateDto.getLang());
        // A missing trigger level is taken as platform level, so the copy's triggerId is resolved
        // against the platform events in queryApplicationAimScenes and queryEventBodyExplain.
        if (aimScene.getType().getTriggerLevel() == null) {
            aimScene.getType().setTriggerLevel(EventLevelEnum.PLATFORM.getLevel());
        }
        if (CollectionUtils.isNotEmpty(aimScene.getSettings())) {
            // Each setting gets a new id, so the copy's settings do not share ids with the
            // source's settings.
            aimScene.getSettings().forEach(x -> {
                x.setSettingId(String.valueOf(SnowFlake.getInstance().newId()));
            });
        }
        return aimSceneMongoDao.insert(aimScene);
    }

    //删除当前场景
    @Override
    public void removeAimScene(String sceneId) {
        // Called only for its check: it throws when no application scene has this sid.
        queryAimSceneDetail(sceneId, EventLevelEnum.APPLICATION.getLevel());
        // Deletion is refused while any process relation still references the scene.
        List<AimSceneProcessRelation> aimSceneProcessRelations = aimSceneProcessRelationMongoDao.queryBySceneId(sceneId);
        if (CollectionUtils.isNotEmpty(aimSceneProcessRelations)) {
            throw new BusinessException("当前场景存在流程关联不可删除");
        }
        aimSceneMongoDao.remove(sceneId);
    }

    /**
     * 查询应用事件场景
     *
     * @param application 应用
     * @param condition   查询条件（场景名称）
     */
    @Override
    public Pagination<AimSceneVo> queryApplicationAimScenes(String application, String condition, Integer pageNum, Integer pageSize) {
        List<AimSceneVo> list = new ArrayList<>();
        Query query = new Query();
        Criteria criteria = Criteria.where("application").is(application).and("type.eventLevel")
                .is(EventLevelEnum.APPLICATION.getLevel());
        // The condition is quoted, so regex characters in it match literally; the pattern is a
        // case-insensitive substring match on the scene name.
        if (StringUtils.isNotBlank(condition)) {
            //模糊匹配
            Pattern patternCode = Pattern.compile("^.*" + Pattern.quote(condition) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("type.name").regex(patternCode);
        }
        query.addCriteria(criteria);
        // The total is counted before paging is applied, so it covers all matches and not just
        // this page.
        long count = aimSceneMongoDao.queryCount(query);
        // pageNum is 1-based while PageRequest is 0-based. PageRequest.of rejects a pageNum below
        // 1 or a pageSize below 1 with IllegalArgumentException.
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        //分页
        query.with(pageable).with(Sort.by(Sort.Direction.DESC, "createDate"));
        List<AimScene> aimScenes = aimSceneMongoDao.findByQuery(query);
        if (CollectionUtils.isNotEmpty(aimScenes)) {
            // Channel labels are loaded only when the page has scenes; queryChannels throws if the
            // preset is missing.
            JSONArray channels = queryChannels();
            //场景下发渠道
            Map<String, JSONObject> jsonObjectMap = new HashMap<>();
            // Maps each channel value code to its lang object of labels.
            for (Object o : channels) {
                JSONObject jsonObject = (JSONObject) o;
                jsonObjectMap.put(jsonObject.getString("value"), jsonObject.getJSONObject("lang"));
            }
            // Distinct non-null trigger ids are fetched in one batch; toMap expects the returned
            // event ids to be unique.
            List<String> ids = aimScenes.stream().map(x -> x.getType().getTriggerId()).filter(Objects::nonNull).distinct().collect(Collectors.toList());
            Map<String, AimEvent> aimEventMap = new HashMap<>();
            // 应用事件列表
            if(ids.size()>0){
                List<AimEvent> aimEvents = aimEventMongoDao.findByIds(ids);
                aimEventMap = aimEvents.stream().collect(Collectors.toMap(AimEvent::getEventId, x -> x));
            }
            // Platform events are fetched remotely for every non-empty page, whether or not any
            // scene on it uses one.
            Map<String, AimEvent> aimEventPlatFormMap = queryListOfPlatFormToMap();
            for (AimScene aimScene : aimScenes) {
                AimSceneVo aimSceneVo = new AimSceneVo();
                Map<String, MultiLanguageDTO<String>> lang = new HashMap<>();
                aimSceneVo.setName(aimScene.getType().getName());
                aimSceneVo.setDescription(aimScene.getType().getDescription());
                lang.put("name", aimScene.getType().getLang().get("name"));
                lang.put("description", aimScene.getType().getLang().get("description"));
                String triggerId = aimScene.getType().getTriggerId();
                Integer triggerLevel = aimScene.getType().getTriggerLevel();
                if (StringUtils.isNotBlank(triggerId) && triggerLevel != null) {
                    // A trigger level of 1 selects the platform event map and any other level the
                    // application events. An unknown trigger id leaves the event name unset.
                    Map<String, AimEvent> targetMap = triggerLevel == 1 ? aimEventPlatFormMap : aimEventMap;
                    AimEvent aimEvent = targetMap.get(triggerId);
                    if (aimEvent != null) {
                        aimSceneVo.setEventName(aimEvent.getEventName());
                        lang.put("eventName", aimEvent.getLang().get("eventName"));
                    }
                }
                MultiLanguageDTO<String> channelLang = new MultiLanguageDTO<>();
                if (CollectionUtils.isNotEmpty(aimScene.getSettings())) {
                    // Distinct channel types are translated and joined with "、" for each language.
                    // Example: settings of types a, a and b, labelled A and B, give "A、B".
                    List<String> types = aimScene.getSettings().stream().map(AimSceneSendContent::getType).distinct().collect(Collectors.toList());
                    channelLang.setEn_US(types.stream().map(type -> jsonObjectMap.get(type).getString("en_US")).collect(Collectors.joining("、")));
                    channelLang.setZh_CN(types.stream().map(type -> jsonObjectMap.get(type).getString("zh_CN")).collect(Collectors.joining("、")));
                    channelLang.setZh_TW(types.stream().map(type -> jsonObjectMap.get(type).getString("zh_TW")).collect(Collectors.joining("、")));
                }
                // The plain channels field takes the zh_CN string, and stays null when the scene
                // has no settings.
                aimSceneVo.setChannels(channelLang.getZh_CN());
                lang.put("channels", channelLang);
                aimSceneVo.setDisabled(aimScene.getType().getDisabled());
                // The VO id is the sid, the same key the other methods pass to findById.
                aimSceneVo.setId(aimScene.getType().getSid());
                aimSceneVo.setEditBy(aimScene.getEditBy());
                aimSceneVo.setLang(lang);
                aimSceneVo.setEventLevel(EventLevelEnum.APPLICATION.getLevel());
                list.add(aimSceneVo);
            }
        }
        // PageImpl is built with empty content only to derive the page total from count. Example:
        // count 23 with pageSize 10 gives 3 pages.
        Page<AimSceneVo> page = new PageImpl(new ArrayList<>(), pageable, count);
        return Pagination.<AimSceneVo>builder().curPageNum(pageNum).totalPageNum(page.getTotalPages()).limit(pageSize).total(page.getTotalElements()).data(list).build();
    }

    /**
     * 查询平台事件场景
     *
     * @param application 应用
     * @param condition   查询条件（场景名称）
     */
    @Override
    public Pagination<AimSceneVo> queryPlatformAimScenes(String application, String condition) {
        // Platform scenes come from the remote service without paging. The name filter is a
        // case-sensitive contains, unlike the regex used for application scenes.
        List<AimSceneVo> jsonObjects = emcServiceApiHelper.queryPlatformSceneList();
        jsonObjects = jsonObjects.stream().filter(x -> {
            if (StringUtils.isNotBlank(condition)) {
                return x.getName().contains(condition);
            }
            return true;
        }).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(jsonObjects)) {
            // Keyed by the platform scene id, which the local marker records store in
            // type.sourceId.
            Map<String, AimSceneVo> map = jsonObjects.stream().collect(Collectors.toMap(AimSceneVo::getId, x -> x));
            Criteria criteria = Criteria.where("application").is(application).and("type.eventLevel")
                    .is(EventLevelEnum.PLATFORM.getLevel());
            // Local platform-level records of this application override the remote disabled flag
            // of the scene they point at. Records whose source is not in the filtered list are
            // skipped.
            List<AimScene> aimScenes = aimSceneMongoDao.findByQuery(new Query(criteria));
            if (CollectionUtils.isNotEmpty(aimScenes)) {
                for (AimScene aimScene : aimScenes) {
                    AimSceneVo aimSceneVo = map.get(aimScene.getType().getSourceId());
                    if (null != aimSceneVo) {
                        aimSceneVo.setDisabled(aimScene.getType().getDisabled());
                    }
                }
            }
            // The result order comes from the map, not from the remote list.
            List<AimSceneVo> aimSceneVos = new ArrayList<>(map.values());
            JSONArray channels = queryChannels();
            Map<String, JSONObject> jsonObjectMap = new HashMap<>();
            for (Object o : channels) {
                JSONObject jsonObject = (JSONObject) o;
                jsonObjectMap.put(jsonObject.getString("value"), jsonObject.getJSONObject("lang"));
            }
            for (AimSceneVo aimSceneVo : aimSceneVos) {
                MultiLanguageDTO<String> channelLang = new MultiLanguageDTO<>();
                // Here channels arrive as a comma-separated string of value codes and are replaced
                // by the joined zh_CN labels. Example: "a,b" becomes "A、B".
                if (StringUtils.isNotBlank(aimSceneVo.getChannels())) {
                    List<String> types = Arrays.asList(aimSceneVo.getChannels().split(","));
                    channelLang.setEn_US(types.stream().map(type -> jsonObjectMap.get(type).getString("en_US"))
                            .collect(Collectors.joining("、")));
                    channelLang.setZh_CN(types.stream().map(type -> jsonObjectMap.get(type).getString("zh_CN")).collect(Collectors.joining("、")));
                    channelLang.setZh_TW(types.stream().map(type -> jsonObjectMap.get(type).getString("zh_TW")).collect(Collectors.joining("、")));
                }
                aimSceneVo.setChannels(channelLang.getZh_CN());
                Map<String, MultiLanguageDTO<String>> lang = aimSceneVo.getLang();
                // A VO without translations gets a new map so the channel labels can still be
                // attached.
                if (MapUtils.isEmpty(lang)) {
                    lang = new HashMap<>();
                }
                lang.put("channels", channelLang);
                aimSceneVo.setEventLevel(EventLevelEnum.PLATFORM.getLevel());
                aimSceneVo.setLang(lang);
            }
            // The whole filtered list is returned as one page; the limit of 10 is fixed and does
            // not cap the data.
            return Pagination.<AimSceneVo>builder().curPageNum(1).totalPageNum(1).limit(10).total((long) aimSceneVos.size()).data(aimSceneVos).build();
        }
        // When nothing survives the filter, an empty single page is returned without reading
        // channels or local records.
        return Pagination.<AimSceneVo>builder().curPageNum(1).totalPageNum(1).limit(10).total(0L).data(Collections.emptyList()).build();
    }

    /**
     * 按照条件查询场景
     *
     * @param aimSceneListDto
     */
    @Override
    public List<AimScene> queryAimScenesByCondition(AimSceneListDto aimSceneListDto) {
        return aimSceneMongoDao.querySceneByCondition(aimSceneListDto);
    }

    /**
     * 查询场景触发事件的事件体说明
     *
     * @param sceneId 场景id
     */
    @Override
    public List<EventBodyExplain> queryEventBodyExplain(String sceneId) {
        // Only local scenes are looked up here, by sid. The scene's trigger id and trigger level
        // decide whose event body explanation is returned.
        AimScene aimScene = aimSceneMongoDao.findById(sceneId);
        if (null != aimScene) {
            return aimEventService.queryEventBodyExplain(aimScene.getType().getTriggerId(), aimScene.getType().getTriggerLevel());

        }
        throw new BusinessException("当前场景不存在");
    }

    /**
     * 获取场景详情
     *
     * @param sceneId
     * @param eventLevel
     * @return
     */
    private AimScene queryAimSceneDetail(String sceneId, Integer eventLevel) {
        AimScene aimScene;
        // Platform level fetches from the remote service; any other level, null included, reads
        // the local collection by sid.
        if (EventLevelEnum.PLATFORM.getLevel().equals(eventLevel)) {
            aimScene = emcServiceApiHelper.queryPlatformSceneDetail(sceneId);
        } else {
            aimScene = aimSceneMongoDao.findById(sceneId);
        }
        // Callers depend on this check: every returned scene has a non-null type, so they call
        // getType() without testing it.
        if (null == aimScene || null == aimScene.getType()) {
            throw new BusinessException("当前场景不存在");
        }
        return aimScene;
    }

    private Map<String,AimEvent> queryListOfPlatFormToMap(){
        List<AimEvent> aimEvents = emcServiceApiHelper.queryPlatformEventList();
        // An empty map lets callers look up trigger ids without a null check; toMap expects
        // distinct event ids.
        if (aimEvents == null || aimEvents.isEmpty()) {
            return Collections.emptyMap();
        }
        return aimEvents.stream().collect(Collectors.toMap(AimEvent::getEventId, event -> event));
    }
}
