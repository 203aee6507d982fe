/*
 * Tests reInit of AutoSwitchService, which settles stored AutoSwitch tasks. Each test inserts
 * tasks into Mongo directly, some pointing at a deployment started through DeployerService against
 * the local deploy server. It calls reInit once and checks the status each task was left with.
 */
package com.drarenor.athena.agiledata.service.impl;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.AthenaTestBase;
import com.drarenor.athena.agiledata.dto.autoSwitch.AutoSwitch;
import com.drarenor.athena.agiledata.dto.autoSwitch.DeployParamV3;
import com.drarenor.athena.agiledata.service.AutoSwitchService;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import java.util.Date;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class AutoSwitchServiceImplTest extends AthenaTestBase {

    @Autowired
    private AutoSwitchService autoSwitchService;

    @Autowired
    private DeployerService deployerService;

    @Autowired
    private MongoPrimaryRepositoryDecorator mongo;

    /**
     * Inserts a task in status execute whose step 0 is a test publish pointing at the given
     * deployment number, with createDate set to now.
     */
    private AutoSwitch task(String id, String application, String deployNo) {
        AutoSwitch task = JSON.parseObject("{\"id\":\"" + id + "\",\"application\":\"" + application + "\",\"status\":\"execute\","
                + "\"testDeployNo\":\"" + deployNo + "\",\"testPublish\":{\"env\":\"test\"},\"executeInfos\":{\"0\":{\"env\":\"test\"}}}", AutoSwitch.class);
        task.setCreateDate(new Date());
        mongo.insert(task);
        return task;
    }

    @Test
    public void reInitSettlesTasksByTheirLastStepsDeployStatus() {
        String app = "ri-" + RUN;
        String no = deployerService.deployApplication(JSON.parseObject("{\"env\":\"test\",\"applicationDataList\":[{\"application\":\"" + app + "\"}]}",
                DeployParamV3.class));
        // Two tasks share one deployment: the task whose application was in that deployment should
        // succeed.
        task("ri-ok-" + RUN, app, no);
        task("ri-ko-" + RUN, "other-" + RUN, no);

        // reInit completes before returning here, so the results are read right after it.
        autoSwitchService.reInit();

        AutoSwitch done = mongo.findById("ri-ok-" + RUN, AutoSwitch.class);
        assertEquals("success", done.getStatus());
        assertEquals("success", done.getExecuteInfos().get("0").getExecuteStatus());
        // The deployment does not list other-RUN, so that task is failed.
        assertEquals("failed", mongo.findById("ri-ko-" + RUN, AutoSwitch.class).getStatus());
    }

    @Test
    public void reInitSettlesATaskWithoutTestSwitchByItsProductionPublish() {
        String app = "rp-" + RUN;
        String no = deployerService.deployApplication(JSON.parseObject("{\"env\":\"test\",\"applicationDataList\":[{\"application\":\"" + app + "\"}]}",
                DeployParamV3.class));
        // The task has a test and a production publish, with executeInfos entries 0 and 2 and no
        // entry 1, so the outcome is taken from the production deployment in entry 2.
        AutoSwitch task = JSON.parseObject("{\"id\":\"" + app + "\",\"application\":\"" + app + "\",\"status\":\"execute\",\"testDeployNo\":\"" + no + "\","
                + "\"prdDeployNo\":\"" + no + "\",\"testPublish\":{\"env\":\"test\"},\"prdPublish\":{\"env\":\"prd\"},"
                + "\"executeInfos\":{\"0\":{\"env\":\"test\"},\"2\":{\"env\":\"prd\"}}}", AutoSwitch.class);
        task.setCreateDate(new Date());
        task.setExecuteTime(new Date());
        mongo.insert(task);

        autoSwitchService.reInit();

        AutoSwitch done = mongo.findById(app, AutoSwitch.class);
        assertEquals("success", done.getStatus());
        assertEquals("success", done.getExecuteInfos().get("2").getExecuteStatus());
    }

    @Test
    public void reInitLeavesATaskScheduledForALaterDayPending() {
        String id = "rl-" + RUN;
        AutoSwitch task = JSON.parseObject("{\"id\":\"" + id + "\",\"application\":\"" + id + "\",\"status\":\"onExecute\",\"executeType\":\"scheduled\","
                + "\"executeStep\":\"S\",\"testPublish\":{\"env\":\"test\"}}", AutoSwitch.class);
        // Created a day ago (86400000 ms) and due a day from now.
        task.setCreateDate(new Date(System.currentTimeMillis() - 86400000L));
        task.setExecuteTime(new Date(System.currentTimeMillis() + 86400000L));
        mongo.insert(task);

        autoSwitchService.reInit();

        // A scheduled task that is not yet due must stay onExecute after reInit.
        assertEquals("onExecute", mongo.findById(id, AutoSwitch.class).getStatus());
    }
}
