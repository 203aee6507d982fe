/*
 * Exposes HTTP endpoints under /aimEvent for creating, editing, deleting, viewing and listing
 * message-center events and the scenes tied to an event. Each handler passes its request body or
 * parameters straight to AimEventService and wraps the returned value in ResultBean.success, or
 * returns an empty success for writes. The controller keeps no state of its own. Only the
 * platform-and-application event lookup is run through SwitchDatabaseUtils.switchStandardDatabase.
 */
package com.drarenor.athena.controller.messageCenter;

import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.domain.messagecenter.AimEvent;
import com.drarenor.athena.domain.messagecenter.AimScene;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.service.messagecenter.AimEventService;
import com.drarenor.athena.service.messagecenter.dto.AimEventListDto;
import com.drarenor.athena.utils.SwitchDatabaseUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/aimEvent")
public class AimEventController {

    @Autowired
    private AimEventService aimEventService;

    @PostMapping("/insert")
    @Operation(summary = "消息中心-新增事件", description = "消息中心-新增事件")
    public ResultBean<Void> addOfAimEvent(@RequestBody AimEvent aimEvent) {
        // The body goes to the service unchanged and no id or saved entity comes back, so callers
        // get only an empty success result.
        aimEventService.addAimEvent(aimEvent);
        return ResultBean.success();
    }

    @PostMapping("/edit")
    @Operation(summary = "消息中心-编辑事件", description = "消息中心-编辑事件")
    public ResultBean<Void> editOfAimEvent(@RequestBody AimEvent aimEvent) {
        aimEventService.editAimEvent(aimEvent);
        return ResultBean.success();
    }

    /**
     * Deletion is exposed as a GET keyed by the eventId query parameter; because the parameter is
     * required, Spring rejects a request without it before the service is called.
     */
    @GetMapping("/delete")
    @Operation(summary = "消息中心-删除事件", description = "消息中心-删除事件")
    public ResultBean<Void> deleteOfAimEvent(@RequestParam(name = "eventId") String eventId) {
        aimEventService.deleteAimEvent(eventId);
        return ResultBean.success();
    }

    @GetMapping("/detail")
    @Operation(summary = "消息中心-事件详情", description = "消息中心-事件详情")
    public ResultBean<AimEvent> detailOfAimEvent(@RequestParam(name = "eventId") String eventId) {
        AimEvent aimEventDetail = aimEventService.getAimEventDetail(eventId);
        return ResultBean.success(aimEventDetail);
    }

    @PostMapping("/queryList")
    @Operation(summary = "消息中心-分页查询事件列表", description = "消息中心-分页查询事件列表")
    public ResultBean<Pagination<AimEvent>> queryListOfAimEvent(@RequestBody AimEventListDto aimEventListDto) {
        // Paging and filter criteria travel in the JSON body, and the Pagination the service
        // builds is returned as is.
        Pagination<AimEvent> aimEventList = aimEventService.getAimEventList(aimEventListDto);
        return ResultBean.success(aimEventList);
    }

    @GetMapping("/queryListOfPlatForm")
    @Operation(summary = "消息中心-查询平台事件列表", description = "消息中心-查询平台事件列表")
    public ResultBean<List<AimEvent>> queryListOfPlatForm() {
        List<AimEvent> aimEvents = aimEventService.queryListOfPlatForm();
        return ResultBean.success(aimEvents);
    }

    @GetMapping("/queryAllSceneByEventId")
    @Operation(summary = "消息中心-事件对应的所有场景(包括平台级和应用级)", description = "消息中心-事件对应的所有场景(包括平台级和应用级)")
    public ResultBean<List<AimScene>> queryAllSceneByEventId(@RequestParam(name = "eventId") String eventId,
                                                             @RequestParam(name = "searchValue", required = false, defaultValue = "") String searchValue) {
        // searchValue is optional with a default, so the service receives an empty string rather
        // than null when the caller omits it.
        List<AimScene> aimScenes = aimEventService.queryAllSceneByEventId(eventId,searchValue);
        return ResultBean.success(aimScenes);
    }

    @GetMapping("/queryEventOfPlatFormAndApp")
    @Operation(summary = "消息中心-场景里面下拉选择事件列表(包括平台级和应用级)", description = "消息中心-场景里面下拉选择事件列表(包括平台级和应用级)")
    public ResultBean<List<AimEvent>> queryEventOfPlatFormAndApp(@RequestParam(name = "application") String application) {
        // The service call is wrapped in a lambda so SwitchDatabaseUtils.switchStandardDatabase
        // decides when it runs and returns its list; the other endpoints here call the service
        // directly.
        List<AimEvent> aimEvents = SwitchDatabaseUtils.switchStandardDatabase(() -> aimEventService.queryEventOfPlatFormAndApp(application));
        return ResultBean.success(aimEvents);
    }

}
