/*
 * Manages message-center events, keeping application events in a Mongo DAO and pulling platform
 * events and scenes through a remote API helper. Single-event calls go to the DAO; list calls
 * merge remote and local results. Before returning event body definitions, the code writes a
 * dotted fullPath onto every body entry and nested field by recursing through the field tree.
 * Editing and deleting check stored state first: an edit needs an existing event, and a delete is
 * refused while a scene uses the event as its trigger.
 */
package com.drarenor.athena.service.messagecenter.impl;

import cn.hutool.core.collection.CollUtil;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.messageCenter.AimEventMongoDao;
import com.drarenor.athena.dao.mongodao.messageCenter.AimSceneMongoDao;
import com.drarenor.athena.domain.event.EventBodyExplain;
import com.drarenor.athena.domain.event.EventField;
import com.drarenor.athena.domain.messagecenter.AimEvent;
import com.drarenor.athena.domain.messagecenter.AimScene;
import com.drarenor.athena.domain.messagecenter.AimSceneBaseConfig;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.enums.messagecenter.EventLevelEnum;
import com.drarenor.athena.http.EmcServiceApiHelper;
import com.drarenor.athena.service.messagecenter.AimEventService;
import com.drarenor.athena.service.messagecenter.dto.AimEventListDto;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class AimEventServiceImpl implements AimEventService {

    @Autowired
    private AimEventMongoDao aimEventDao;
    @Autowired
    private AimSceneMongoDao aimSceneMongoDao;

    @Autowired
    private EmcServiceApiHelper emcServiceApiHelper;

    @Override
    public void addAimEvent(AimEvent aimEvent) {
        aimEventDao.insert(aimEvent);
    }


    @Override
    public void editAimEvent(AimEvent aimEvent) {
        // An edit must target an existing record, so a missing id or an unknown id both stop with
        // a BusinessException before anything is written.
        if(aimEvent.getEventId() == null){
            throw new BusinessException("事件id不能为空");
        }

        AimEvent aimEventQuery = aimEventDao.findById(aimEvent.getEventId());
        if(aimEventQuery == null){
            throw new BusinessException("当前事件不存在");
        }

        // Creator, creation date, id and objectId are copied from the stored record onto the
        // incoming object, so these values come from storage and not from the request when saving.
        aimEvent.setCreateBy(aimEventQuery.getCreateBy());
        aimEvent.setCreateDate(aimEventQuery.getCreateDate());
        aimEvent.setEventId(aimEventQuery.getEventId());
        aimEvent.setObjectId(aimEventQuery.getObjectId());
        aimEventDao.save(aimEvent);

    }

    @Override
    public AimEvent getAimEventDetail(String eventId) {
        return aimEventDao.findById(eventId);
    }

    @Override
    public void deleteAimEvent(String eventId) {
        // 当前事件关联了场景，则不可删除。
        AimScene byId = aimSceneMongoDao.findByTriggerId(eventId);
        if (byId != null) {
            throw new BusinessException("当前事件关联了场景不可删除");
        }

        aimEventDao.remove(eventId);
    }

    @Override
    public Pagination<AimEvent> getAimEventList(AimEventListDto aimEventListDto) {
        int page = aimEventListDto.getPageNum();
        int size = aimEventListDto.getPageSize();
        // pageNum is 1-based while PageRequest is 0-based, so page 1 maps to index 0; Spring
        // rejects a negative index or a size below 1, so pageNum 0 or pageSize 0 throws here.
        Pageable pageable = PageRequest.of((page - 1), size);
        long total = aimEventDao.countAimEventByCondition(aimEventListDto);
        List<AimEvent> aimEvents = aimEventDao.queryAimEventByCondition(aimEventListDto, pageable);

        // An empty page reports total 0 and zero pages even when the count query found rows, for
        // example when the requested page lies past the last one.
        if (CollectionUtils.isEmpty(aimEvents)) { //判断当前的数据是否为空
            return Pagination.<AimEvent>builder().curPageNum(page).totalPageNum(0).limit(size).total(0L).data(Collections.emptyList()).build();
        }

        //总页数 = （总条数 + 每页条数 - 1）/ 每页条数
        long totalPages = (total + (long) size - 1) / (long) size;
        // Ceiling division, e.g. total 21 and size 10 give (21 + 9) / 10 = 3 pages; the size cast
        // to long keeps the sum in long arithmetic.
        return Pagination.<AimEvent>builder().curPageNum(page).totalPageNum((int) totalPages).limit(size).total(total).data(aimEvents).build();
    }

    @Override
    public List<AimEvent> queryListOfPlatForm() {
        return emcServiceApiHelper.queryPlatformEventList();
    }

    @Override
    public List<AimScene> queryAllSceneByEventId(String eventId, String searchValue) {

        //搜索内容，匹配对应场景的类型字段
        List<AimScene> aimScenesOfPlatForm = Optional.ofNullable(emcServiceApiHelper.queryEventScene(eventId)).orElse(Collections.emptyList());

        // Null results from either source are replaced with empty lists; searchValue goes to the
        // DAO for app scenes, while platform scenes are filtered below.
        List<AimScene> aimScenesOfApp = Optional.ofNullable(aimSceneMongoDao.findListByTriggerId(eventId, searchValue)).orElse(Collections.emptyList());

        // A platform scene survives the search only if its type exists, the type has a name, and
        // that name contains searchValue; a null searchValue keeps all platform scenes.
        if(searchValue != null){
            aimScenesOfPlatForm = aimScenesOfPlatForm.stream().filter(scene -> {
                        String typeName = Optional.ofNullable(scene.getType()).map(AimSceneBaseConfig::getName).orElse(null);
                        return (typeName != null) && typeName.contains(searchValue);
                    }
            ).collect(Collectors.toList());
        }

        // Platform scenes come first in the result, followed by app scenes.
        return Stream.concat(aimScenesOfPlatForm.stream(), aimScenesOfApp.stream()).collect(Collectors.toList());
    }

    @Override
    public List<AimEvent> queryEventOfPlatFormAndApp(String application) {
        List<AimEvent> aimEventOfApp = aimEventDao.findByAppAndName(application);
        List<AimEvent> aimEvents = emcServiceApiHelper.queryPlatformEventList();
        // Each remote event is tagged with the PLATFORM level so callers can later pass that level
        // to queryEventBodyExplain.
        aimEvents.forEach(x->x.setEventLevel(EventLevelEnum.PLATFORM.getLevel()));
        // App events come first, then platform events; fullPath is then filled on every event in
        // the combined list.
        List<AimEvent> aimEventList = Stream.concat(
                Optional.ofNullable(aimEventOfApp).orElse(Collections.emptyList()).stream(),
                Optional.of(aimEvents).orElse(Collections.emptyList()).stream())
                .collect(Collectors.toList());

        // 预计算fullPath
        aimEventList.forEach(aimEvent -> {
            if (CollUtil.isNotEmpty(aimEvent.getEventBodyExplain())) {
                for (EventBodyExplain eventBodyExplain : aimEvent.getEventBodyExplain()) {
                    eventBodyExplain.setFullPath(eventBodyExplain.getData_name());
                    this.setFullPath(eventBodyExplain.getField(), eventBodyExplain.getData_name());
                }
            }
        });
        return aimEventList;
    }

    /**
     * 查询事件体字段
     */
    @Override
    public List<EventBodyExplain> queryEventBodyExplain(String eventId, Integer eventLevel){
        AimEvent aimEvent = null;
        // The level picks the source: APPLICATION reads Mongo by id, and PLATFORM scans the remote
        // list for the first matching id. Any other level, including null, leaves aimEvent null
        // and ends in the "not found" exception.
        if (EventLevelEnum.APPLICATION.getLevel().equals(eventLevel)) {
            aimEvent = this.getAimEventDetail(eventId);
        } else if (EventLevelEnum.PLATFORM.getLevel().equals(eventLevel)) {
            List<AimEvent> aimEvents = emcServiceApiHelper.queryPlatformEventList();
            for (AimEvent ae : aimEvents) {
                if (eventId.equals(ae.getEventId())) {
                    aimEvent = ae;
                    break;
                }
            }
        }
        if (null != aimEvent) {
            List<EventBodyExplain> eventBodyExplains = aimEvent.getEventBodyExplain();
            // An event with a null or empty body list counts as unconfigured and throws, so a
            // normal return always holds at least one entry.
            if(CollUtil.isNotEmpty(eventBodyExplains)){
                for (EventBodyExplain eventBodyExplain : eventBodyExplains) {
                    eventBodyExplain.setFullPath(eventBodyExplain.getData_name());
                    this.setFullPath(eventBodyExplain.getField(), eventBodyExplain.getData_name());
                }
                return eventBodyExplains;
            }else{
                throw new BusinessException("当前事件未配置数据结构");
            }
        } else {
            throw new BusinessException("未查询到对应的事件");
        }
    }

    /**
     * Builds each field's path as the parent path, a dot, then its own data_name. For example,
     * body "order" with field "user" holding "id" yields "order.user" and "order.user.id".
     * Recursion goes as deep as the nesting.
     */
    private void setFullPath(List<EventField> fields, String dataName){
        if (CollUtil.isNotEmpty(fields)) {
            for (EventField field : fields) {
                String path = dataName+".";
                field.setFullPath(path + field.getData_name());
                if (CollUtil.isNotEmpty(field.getField())) {
                    // The field's newly set fullPath becomes the prefix for its children, so paths
                    // build up level by level.
                    this.setFullPath(field.getField(), field.getFullPath());
                }
            }
        }
    }

}
