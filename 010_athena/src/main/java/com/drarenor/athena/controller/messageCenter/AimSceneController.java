/*
 * Serves the /aimScene endpoints that create, update, toggle, copy, delete, look up and search
 * message-center scenes. Every handler is a thin pass-through: path variables, query parameters or
 * the JSON body go to AimSceneService, and whatever it returns is wrapped by ResultBean.success,
 * or an empty success for plain writes. The queryChannels and queryEventBodyExplain lookups are
 * the only ones run through SwitchDatabaseUtils.switchStandardDatabase; the rest call the service
 * directly. No state is kept between requests beyond the injected service.
 */
package com.drarenor.athena.controller.messageCenter;

import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.domain.event.EventBodyExplain;
import com.drarenor.athena.domain.messagecenter.AimScene;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.service.messagecenter.AimSceneService;
import com.drarenor.athena.service.messagecenter.dto.AimSceneListDto;
import com.drarenor.athena.service.messagecenter.dto.AimSceneUpdateDto;
import com.drarenor.athena.service.messagecenter.vo.AimSceneVo;
import com.drarenor.athena.utils.SwitchDatabaseUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/aimScene")
public class AimSceneController {

    @Autowired
    private AimSceneService aimSceneService;

    @PostMapping("/insert")
    public ResultBean<?> addAimScene(@RequestBody AimScene aimScene) {
        // Unlike update, insert returns whatever addAimScene produces, so the caller receives the
        // service's result for the new scene.
        return ResultBean.success(aimSceneService.addAimScene(aimScene));
    }

    @PostMapping("/update")
    public ResultBean<?> updateApplicationAimScene(@RequestBody AimScene aimScene) {
        aimSceneService.updateApplicationAimScene(aimScene);
        return ResultBean.success();
    }

    @PostMapping("/status/update")
    public ResultBean<?> updateStatus(@RequestBody AimSceneUpdateDto aimSceneUpdateDto) {
        // Status changes take AimSceneUpdateDto rather than a full AimScene, the same body type
        // the copy endpoint uses.
        aimSceneService.updateStatus(aimSceneUpdateDto);
        return ResultBean.success();
    }

    @GetMapping("/delete/{sceneId}")
    public ResultBean<Void> removeAimScene(@PathVariable("sceneId") String sceneId) {
        aimSceneService.removeAimScene(sceneId);
        return ResultBean.success();
    }

    @PostMapping("/copy")
    public ResultBean<?> copyAimScene(@RequestBody AimSceneUpdateDto aimSceneUpdateDto) {
        return ResultBean.success(aimSceneService.copyAimScene(aimSceneUpdateDto));
    }

    @GetMapping("/detail/{sceneId}")
    public ResultBean<?> getAimSceneDetail(@PathVariable("sceneId") String sceneId, @RequestParam Integer eventLevel, @RequestParam String application) {
        // eventLevel and application are required query parameters alongside the path id; a
        // request missing either is rejected by Spring before the service runs.
        return ResultBean.success(aimSceneService.getAimSceneDetail(sceneId, eventLevel, application));
    }

    @GetMapping("/application/queryByCondition")
    public ResultBean<?> queryApplicationAimScenes(@RequestParam String application,
                                                   @RequestParam(required = false) String condition,
                                                   @RequestParam Integer pageNum,
                                                   @RequestParam Integer pageSize) {
        // condition is optional and arrives as null when absent, while pageNum and pageSize are
        // required and passed through without any range check here.
        return ResultBean.success(aimSceneService.queryApplicationAimScenes(application, condition, pageNum, pageSize));
    }

    @GetMapping("/platform/queryByCondition")
    public ResultBean<Pagination<AimSceneVo>> queryPlatformAimScenes(@RequestParam String application,
                                                                     @RequestParam(required = false) String condition) {
        // This platform query takes no paging parameters even though it returns a Pagination, so
        // any page sizing happens inside the service.
        return ResultBean.success(aimSceneService.queryPlatformAimScenes(application, condition));
    }


    @GetMapping("/queryAllOpenAimScenes")
    public ResultBean<?> queryAllOpenAimScenes(@RequestParam String application) {
        return ResultBean.success(aimSceneService.queryAllOpenAimScenes(application));
    }


    @GetMapping("/queryChannels")
    public ResultBean<?> queryChannels() {
        // The service call is deferred into a lambda so switchStandardDatabase controls when it
        // executes, and its return value becomes the response data.
        return ResultBean.success(SwitchDatabaseUtils.switchStandardDatabase(() -> aimSceneService.queryChannels()));
    }

    @PostMapping("/queryByCondition")
    public ResultBean<List<AimScene>> queryByCondition(@RequestBody AimSceneListDto aimSceneListDto) {
        List<AimScene> aimScenes = aimSceneService.queryAimScenesByCondition(aimSceneListDto);
        return ResultBean.success(aimScenes);
    }

    @GetMapping("/queryEventBodyExplain")
    public ResultBean<List<EventBodyExplain>> queryEventBodyExplain(@RequestParam("sceneId") String sceneId) {
        return ResultBean.success(SwitchDatabaseUtils.switchStandardDatabase(() -> aimSceneService.queryEventBodyExplain(sceneId)));
    }
}
