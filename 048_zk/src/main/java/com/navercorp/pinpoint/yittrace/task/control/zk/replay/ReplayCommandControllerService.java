/*
 * Hooks the replay task service up to ZooKeeper commands. control builds a ZookeeperController
 * from the profiler config and agent info; when it is enabled, a ReplayZookeeperTaskController is
 * registered as its command listener and the controller is started. close shuts down the
 * controller that control created.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.replay;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.task.TaskService;
import com.navercorp.pinpoint.yittrace.task.control.CommandControllerService;
import com.navercorp.pinpoint.yittrace.task.control.zk.ZookeeperController;
import com.navercorp.pinpoint.yittrace.task.control.zk.ZookeeperControllerFactory;
import com.navercorp.pinpoint.yittrace.task.control.zk.supplier.ZookeeperPathDataSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayCommandControllerService implements CommandControllerService{

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplayCommandControllerService.class);


    /**
     * Set by control and read by close, possibly on another thread.
     */
    private volatile ZookeeperController zookeeperController;


    @Override
    public void control(TaskService taskService, ProfilerConfig profilerConfig, AgentInfo agentInfo) {
        this.zookeeperController = ZookeeperControllerFactory.create(profilerConfig, agentInfo);
        // When disabled no listener is added and nothing is started, but the controller is still
        // kept for close.
        if (!this.zookeeperController.isEnable()){
            return;
        }
        LOGGER.info("zookeeper replay control.");

        ZookeeperPathDataSupplier pathDataSupplier = new ZookeeperPathDataSupplier(this.zookeeperController);
        ReplayZookeeperTaskController commandListener = new ReplayZookeeperTaskController(taskService, pathDataSupplier , this.zookeeperController);
        // The listener is added before start so it is in place as soon as the controller starts.
        this.zookeeperController.addCommandListener(commandListener);
        this.zookeeperController.start();

    }

    @Override
    public void close() {
        LOGGER.info("start close zookeeper replay command controller");
        this.zookeeperController.close();
        LOGGER.info("close finish zookeeper replay command controller");

    }
}
