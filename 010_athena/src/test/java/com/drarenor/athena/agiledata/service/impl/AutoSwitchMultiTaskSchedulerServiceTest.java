/*
 * Checks how the application handles ids offered to the Redis queue autoSwitchQueue. Each test
 * stores an AutoSwitch task in Mongo, offers its id, and polls Mongo every half second for up to
 * 60 rounds until the expected step or status appears. It then checks what the deploy server
 * received, or whether the id was moved to the delayed queue.
 */
package com.drarenor.athena.agiledata.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;
import com.drarenor.athena.agiledata.dto.autoSwitch.AutoSwitch;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import org.junit.Test;
import org.redisson.api.RBlockingQueue;
import org.redisson.api.RDelayedQueue;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;

public class AutoSwitchMultiTaskSchedulerServiceTest extends AthenaTestBase {

    @Autowired
    private RedissonClient redissonClient;

    @Autowired
    private MongoPrimaryRepositoryDecorator mongo;

    @Autowired
    private ModuleConfig moduleConfig;

    @Test
    public void queuedTaskStartsItsTestPublish() throws InterruptedException {
        String id = "as-" + RUN;
        // The task starts at step S with status onExecute. Handling should advance it to S0 and
        // status execute, and send a deployApplication request built from testPublish.
        mongo.insert(JSON.parseObject("{\"id\":\"" + id + "\",\"application\":\"app-" + RUN + "\",\"executeType\":\"immediately\","
                + "\"executeStep\":\"S\",\"status\":\"onExecute\",\"createBy\":\"tester(t@company.example)\","
                + "\"testPublish\":{\"env\":\"test\",\"envServiceId\":\"svc1\",\"applicationDataList\":[{\"application\":\"app-" + RUN + "\"}]}}",
                AutoSwitch.class));
        AutoSwitch task = queueAndAwaitStep0(id);
        assertEquals("S0", task.getExecuteStep());
        assertEquals("execute", task.getStatus());
        // testDeployNo is the number the deploy server handed out, and its recorded request must
        // name the application.
        JSONObject deployment = DEPLOY.deployments().get(task.getTestDeployNo());
        assertEquals("deployApplication", deployment.getString("action"));
        assertTrue(deployment.toJSONString().contains("app-" + RUN));
    }

    @Test
    public void queuedTaskWithABlankStepStartsItsTestPublish() throws InterruptedException {
        String id = "ab-" + RUN;
        // Same as above but with a blank executeStep, which must also be taken as not yet started.
        mongo.insert(JSON.parseObject("{\"id\":\"" + id + "\",\"application\":\"" + id + "\",\"executeType\":\"immediately\",\"executeStep\":\"\","
                + "\"status\":\"onExecute\",\"createDate\":" + System.currentTimeMillis() + ",\"executeTime\":" + System.currentTimeMillis() + ","
                + "\"testPublish\":{\"env\":\"test\",\"applicationDataList\":[{\"application\":\"" + id + "\"}]}}", AutoSwitch.class));
        AutoSwitch task = queueAndAwaitStep0(id);
        assertEquals("S0", task.getExecuteStep());
        assertTrue(DEPLOY.deployments().get(task.getTestDeployNo()).toJSONString().contains(id));
    }

    @Test
    public void queuedTaskWithoutATestPublishFails() throws InterruptedException {
        String id = "nt-" + RUN;
        // With no testPublish the task cannot start a test publish and must end as failed.
        mongo.insert(JSON.parseObject("{\"id\":\"" + id + "\",\"application\":\"" + id + "\",\"executeType\":\"immediately\","
                + "\"executeStep\":\"S\",\"status\":\"execute\",\"executeTime\":" + System.currentTimeMillis() + "}", AutoSwitch.class));
        redissonClient.getBlockingQueue("autoSwitchQueue").offer(id);
        AutoSwitch task = null;
        // Stops at the first read that shows failed; after 60 rounds, about 30 seconds, the
        // assertion reports the last status read.
        for (int i = 0; i < 60 && (task == null || !"failed".equals(task.getStatus())); i++) {
            Thread.sleep(500);
            task = mongo.findById(id, AutoSwitch.class);
        }
        assertEquals("failed", task.getStatus());
    }

    @Test
    public void statusQueryThatFailsOnceIsPolledAgain() throws InterruptedException {
        String id = "sq-" + RUN;
        mongo.insert(JSON.parseObject("{\"id\":\"" + id + "\",\"application\":\"" + id + "\",\"executeType\":\"immediately\","
                + "\"executeStep\":\"S0\",\"status\":\"execute\",\"executeTime\":" + System.currentTimeMillis() + ",\"testDeployNo\":\"D-" + id + "\",\"executeInfos\":{\"0\":{\"env\":\"test\"}},"
                + "\"testPublish\":{\"env\":\"test\",\"applicationDataList\":[{\"application\":\"" + id + "\"}]}}", AutoSwitch.class));
        RBlockingQueue<String> queue = redissonClient.getBlockingQueue("autoSwitchQueue");
        // Redisson's delayed queue over the same blocking queue; the test expects the id to land
        // here for a later retry.
        RDelayedQueue<String> delayed = redissonClient.getDelayedQueue(queue);
        // Saved so that the finally block can restore the real deploy-service domain for other
        // tests sharing the context.
        String domain = moduleConfig.getDeploy_service().getDomain();
        // the deployer cannot be reached while the task's status is queried
        moduleConfig.getDeploy_service().setDomain("http://127.0.0.1:1");
        try {
            queue.offer(id);
            // Waits up to about 30 seconds for the id to appear in the delayed queue.
            for (int i = 0; i < 60 && !delayed.contains(id); i++) {
                Thread.sleep(500);
            }
        } finally {
            moduleConfig.getDeploy_service().setDomain(domain);
        }
        assertTrue(delayed.contains(id));
        AutoSwitch task = mongo.findById(id, AutoSwitch.class);
        assertEquals("S0", task.getExecuteStep());
        // The failed query must neither move the task on from S0 nor mark it failed.
        assertNotEquals("failed", task.getStatus());
    }

    /** Queues the task and waits until its step is S0 (or about 30 seconds pass). */
    private AutoSwitch queueAndAwaitStep0(String id) throws InterruptedException {
        redissonClient.getBlockingQueue("autoSwitchQueue").offer(id);
        AutoSwitch task = null;
        // Reads Mongo every 500 ms, at most 60 times, and returns the last read even if the step
        // never became S0, so the callers' assertions show what was found.
        for (int i = 0; i < 60 && (task == null || !"S0".equals(task.getExecuteStep())); i++) {
            Thread.sleep(500);
            task = mongo.findById(id, AutoSwitch.class);
        }
        return task;
    }
}
