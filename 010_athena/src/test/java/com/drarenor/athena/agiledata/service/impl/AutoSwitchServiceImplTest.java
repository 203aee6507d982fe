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
        task("ri-ok-" + RUN, app, no);
        task("ri-ko-" + RUN, "other-" + RUN, no);

        autoSwitchService.reInit();

        AutoSwitch done = mongo.findById("ri-ok-" + RUN, AutoSwitch.class);
        assertEquals("success", done.getStatus());
        assertEquals("success", done.getExecuteInfos().get("0").getExecuteStatus());
        assertEquals("failed", mongo.findById("ri-ko-" + RUN, AutoSwitch.class).getStatus());
    }
}
