/*
 * Runs a staged auto-release for each task id taken from a Redis-backed queue: a background
 * consumer thread polls ids and hands them to executeAutoSwitch, which reloads the AutoSwitch
 * record and dispatches on its saved executeStep. The stages form a chain: step 0 starts the test
 * publish and saves S0, step 1 starts the test switch and saves S1, step 2 starts the prod publish
 * and saves S2, step 3 starts the prod switch and saves S3, and step 4 closes the task. Each start
 * saves its record into executeInfos under keys "0" to "3" and re-offers the id with a 100-second
 * delay. On that later pass the next step polls a deployer status: 1 moves on, -1 marks the task
 * FAILED, and anything else, null included, waits another 100 seconds. The queue carries only ids
 * and all progress lives in the persisted record, so a task ends once its status is SUCCESS or
 * FAILED.
 */
package com.drarenor.athena.agiledata.service.impl;

import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.dao.AutoSwitchDao;
import com.drarenor.athena.agiledata.dto.autoSwitch.AreaExecuteInfo;
import com.drarenor.athena.agiledata.dto.autoSwitch.AutoSwitch;
import com.drarenor.athena.agiledata.dto.autoSwitch.CreatorEnv;
import com.drarenor.athena.agiledata.dto.autoSwitch.DeployParamV3;
import com.drarenor.athena.agiledata.enums.AutoSwitchStepEnum;
import com.drarenor.athena.agiledata.enums.SwitchExecuteStatus;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.service.emailNotice.EmailNoticeService;

import jakarta.annotation.PostConstruct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RBlockingQueue;
import org.redisson.api.RDelayedQueue;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AutoSwitchMultiTaskSchedulerService {

    private final ConcurrentHashMap<String, ScheduledFuture<?>> scheduledTasks =
            new ConcurrentHashMap<>();

    @Autowired
    private RedissonClient redissonClient;

    @Autowired
    private AutoSwitchDao autoSwitchDao;

    @Autowired
    private DeployerService deployerService;

    @Autowired
    private EmailNoticeService emailNoticeService;

    /**
     * Both the consumer and every re-offer use this one queue name, so any process sharing the
     * Redis server reads and feeds the same queue.
     */
    private static final String QUEUE_NAME = "autoSwitchQueue";


    /**
     * The consumer reads ids from this queue, and the delayed queue below moves each offered id
     * into it once its delay ends, so retries and status polls reach the same consumer.
     */
    private final RBlockingQueue<String> queue;

    private final RDelayedQueue<String> delayedQueue;

    /**
     * Both queue handles are built here, so the client has to arrive through the constructor; the
     * injected field is also assigned here for isShutdownException.
     */
    public AutoSwitchMultiTaskSchedulerService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
        this.queue = redissonClient.getBlockingQueue(QUEUE_NAME);
        this.delayedQueue = redissonClient.getDelayedQueue(queue);
    }

    /**
     * Runs once after injection and starts one named consumer thread, which loops until it is
     * interrupted or Redis reports a shutdown.
     */
    @PostConstruct
    public void consume() {
        new Thread(() -> {
            log.info("敏捷数据-自动发版-消费者启动，等待消息...");
            while (!Thread.currentThread().isInterrupted()) {
                String message = null;
                try {
                    // The 10-second timeout lets the loop recheck the interrupt flag even while
                    // the queue stays empty; a null result just starts the next poll.
                    message = queue.poll(10, TimeUnit.SECONDS);
                    if (message != null) {
                        log.info("敏捷数据-自动发版-开始消费id:{}", message);
                        executeAutoSwitch(message);
                    }
                } catch (InterruptedException e) {
                    // The blocking poll clears the interrupt flag when it throws, so the flag is
                    // set again before the loop is left.
                    Thread.currentThread().interrupt();
                    log.warn("敏捷数据-自动发版-消费者线程中断");
                    break;
                } catch (RedisException e) {
                    // A closed client would fail on every poll, so the thread stops instead of
                    // retrying.
                    if (isShutdownException(e)) {
                        log.error("Redisson 客户端已关闭，停止消费线程: {}", e.getMessage());
                        break;
                    }
                    // 其他 Redis 异常不退出，睡眠后继续
                    log.warn("Redis 临时异常，等待后重试: {}", e.getMessage());
                    // Waits 5 seconds so a Redis outage does not spin the loop; unlike the general
                    // catch below, this path does not re-offer an id that was already taken.
                    sleep();
                } catch (Exception e) {
                    log.warn("敏捷数据-自动发版-业务异常：{}", e.getMessage());
                    if (message != null) {
                        // For example, step 0 saves FAILED and then throws BusinessException; this
                        // re-offers the id, and 100 seconds later executeAutoSwitch sees FAILED
                        // and drops it, so the retry ends there.
                        delayedQueue.offer(message, 100, TimeUnit.SECONDS);
                    }
                }
            }
            log.info("敏捷数据-自动发版-消费者线程退出");
        }, "AutoSwitch-Consumer-Thread").start();
    }

    /**
     * Counts as a shutdown when the message mentions shutdown or closing, or when the client says
     * it is shut down or shutting down; a null message returns false before the client flags are
     * checked.
     */
    private boolean isShutdownException(RedisException e) {
        String msg = e.getMessage();
        return msg != null &&
                (msg.contains("shutdown") ||
                        msg.contains("closed") ||
                        msg.contains("Shut down") ||
                        redissonClient.isShutdown() ||
                        redissonClient.isShuttingDown());
    }

    private void sleep() {
        try {
            // If the sleep is interrupted, the flag is set again so the loop condition ends the
            // thread on its next check.
            Thread.sleep(5000);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Handles one id from the queue. A missing task only logs, and the id is not re-offered.
     */
    public void executeAutoSwitch(String id) {
        AutoSwitch autoSwitch = autoSwitchDao.get(id);
        if (autoSwitch == null) {
            log.warn("敏捷数据-自动发版-id:" + id + "不存在");
            return;
        }
        // Both end states drop the id, which stops re-offered ids from running again once a step
        // has saved SUCCESS or FAILED.
        if (SwitchExecuteStatus.FAILED.getCode().equals(autoSwitch.getStatus()) || SwitchExecuteStatus.SUCCESS.getCode().equals(autoSwitch.getStatus())) {
            log.warn("敏捷数据-自动发版-当前任务已经完成" + autoSwitch.toString());
            return;
        }

        Date now = new Date();
        String executeStep = autoSwitch.getExecuteStep();
        Date executeTime = autoSwitch.getExecuteTime();

        // Only tasks whose executeType is not "immediately" wait for executeTime; the check runs
        // on every pass, but once the time has passed it never delays again.
        if (!"immediately".equals(autoSwitch.getExecuteType())) {
            if (executeTime.getTime() > now.getTime()) {
                // Counts whole seconds, for example 90.4 seconds ahead gives 90. The id then comes
                // back slightly early, the remainder rounds to 0, and the zero-delay re-offer
                // returns it at once.
                long between = DateUtil.between(now, executeTime, DateUnit.SECOND);
                delayedQueue.offer(autoSwitch.getId(), between, TimeUnit.SECONDS);
                log.info("敏捷数据-自动发版-id:" + id + "；因为计划执行时间未到，所以在此延迟" + between + "秒，计划于" + DateUtil.format(executeTime, "yyyy-MM-dd HH:mm:ss") + "执行");
                return;
            }
        }


        log.info("自动发版功能-任务已经被添加到任务队列，任务id" + autoSwitch.getId() + "任务执行状态" + executeStep);

        // Blank or S starts at step 0, and each later code runs the step after it; an unknown code
        // matches no branch and the id is dropped without a re-offer.
        if (AutoSwitchStepEnum.S.getCode().equals(executeStep) || StringUtils.isBlank(executeStep)) {
            executeStep0(autoSwitch);
        } else if (AutoSwitchStepEnum.S0.getCode().equals(executeStep)) {
            executeStep1(autoSwitch);
        } else if (AutoSwitchStepEnum.S1.getCode().equals(executeStep)) {
            executeStep2(autoSwitch);
        } else if (AutoSwitchStepEnum.S2.getCode().equals(executeStep)) {
            executeStep3(autoSwitch);
        } else if (AutoSwitchStepEnum.S3.getCode().equals(executeStep)) {
            executeStep4(autoSwitch);
        }
    }

    /**
     * 第一步，执行测试区发版
     *
     * @param autoSwitch
     */
    private void executeStep0(AutoSwitch autoSwitch) {
        String executeStep = autoSwitch.getExecuteStep();
        if (StringUtils.isNotBlank(executeStep) && !AutoSwitchStepEnum.S.getCode().equals(executeStep)) {
            log.warn("自动发版功能-任务id" + autoSwitch.getId() + "任务状态不为S，不能执行步骤0，任务状态" + executeStep + "请检查数据");
            return;
        }
        DeployParamV3 testPublish = autoSwitch.getTestPublish();
        Date date = new Date();
        log.info("开始测试区发版，发版配置如下" + JSONObject.toJSONString(testPublish));
        // FAILED is saved before the throw, so the consumer's retry stops at the status check
        // instead of looping.
        if (testPublish == null) {
            autoSwitch.setStatus(SwitchExecuteStatus.FAILED.getCode());
            autoSwitchDao.update(autoSwitch);
            throw new BusinessException("测试区发版配置为空！" + JSONObject.toJSONString(autoSwitch));
        }
        // 修改状态，变成执行中
        autoSwitch.setStatus(SwitchExecuteStatus.EXECUTE.getCode());
        // Starts a fresh record map that replaces any executeInfos the task already held; key "0"
        // is the test publish.
        Map<String, AreaExecuteInfo> executeInfos = new HashMap<>();
        AreaExecuteInfo areaExecuteInfo = new AreaExecuteInfo();
        areaExecuteInfo.setExecuteTime(date);
        areaExecuteInfo.setEnv(testPublish.getEnv());
        areaExecuteInfo.setEnvServiceId(testPublish.getEnvServiceId());
        areaExecuteInfo.setType("publish");

        String no = null;
        try {
            no = deployerService.deployApplication(testPublish);
        } catch (Exception e) {
            areaExecuteInfo.setExecuteNo(no);
            areaExecuteInfo.setExecuteStatus(SwitchExecuteStatus.FAILED.getCode());
            executeInfos.put("0", areaExecuteInfo);
            autoSwitch.setTestDeployNo(no);
            autoSwitch.setStatus(SwitchExecuteStatus.FAILED.getCode());
            autoSwitch.setExecuteStep(AutoSwitchStepEnum.S.getCode());
            autoSwitch.setExecuteInfos(executeInfos);
            autoSwitchDao.update(autoSwitch);
            log.info("自动发版功能-开始执行任务id" + autoSwitch.getId() + "的测试区发版功能,发版失败，关联no" + no+"------异常信息"+e.getMessage());
            e.printStackTrace();
            return;
        }

        areaExecuteInfo.setExecuteNo(no);
        areaExecuteInfo.setExecuteStatus(SwitchExecuteStatus.EXECUTE.getCode());
        executeInfos.put("0", areaExecuteInfo);
        autoSwitch.setExecuteInfos(executeInfos);
        autoSwitch.setTestDeployNo(no);
        // S0 is saved before the re-offer, so the pass 100 seconds later runs step 1 and polls
        // this publish.
        autoSwitch.setExecuteStep(AutoSwitchStepEnum.S0.getCode());
        autoSwitchDao.update(autoSwitch);
        delayedQueue.offer(autoSwitch.getId(), 100, TimeUnit.SECONDS);
        log.info("自动发版功能-开始执行任务id" + autoSwitch.getId() + "的测试区发版功能，关联no" + no);

    }

    /**
     * 执行最后一个切版步骤
     *
     * @param autoSwitch
     */
    public void executeStep4(AutoSwitch autoSwitch) {
        // Polls the prod switch started in step 3 by prdSwitchNo and closes the task as SUCCESS or
        // FAILED, mailing the creator in both cases.
        String executeType = autoSwitch.getExecuteStep();
        if (!AutoSwitchStepEnum.S3.getCode().equals(executeType)) {
            log.warn("自动发版功能-任务id" + autoSwitch.getId() + "任务状态不为S3，不能执行步骤4，任务状态" + executeType + "请检查数据");
            return;
        }
        String lastNo = autoSwitch.getPrdSwitchNo();
        Date date = new Date();
        // Uses getProcessStatus, as step 2 does after the test switch; steps 1 and 3 poll
        // publishes with getDeployStatus.
        BigDecimal deployStatus = deployerService.getProcessStatus(lastNo, autoSwitch.getApplication());
        List<List<CreatorEnv>> creatorEnvs = autoSwitch.getCreatorEnvs();

        List<CreatorEnv> creatorEnvListList = new ArrayList<>();

        // creatorEnvs is a list of lists; a null outer list leaves envMap empty.
        if(Objects.nonNull(creatorEnvs)){
            creatorEnvs.forEach(creatorEnvs1 ->{
                creatorEnvListList.addAll(creatorEnvs1);
            });
        }

        Map<String, String> envMap = new HashMap<>();

        // Maps env code to display name. When two entries share a code the later one wins, so
        // [[{A,x}],[{A,y}]] maps A to y.
        creatorEnvListList.forEach(creatorEnv -> {
            envMap.put(creatorEnv.getEnv(),creatorEnv.getEnvName());
        });

        // Not null-checked; step 3 sets S3 only inside its prdSwitch != null branch.
        String env = autoSwitch.getPrdSwitch().getEnv();

        String envName = envMap.get(env);
        // Covers both an unknown code and an entry with an empty name, so the mail falls back to
        // the raw env code.
        if(StringUtils.isEmpty(envName)){
            envName = env;
        }
        // 如果返回的部署状态是完成
        if (deployStatus != null && 1 == deployStatus.intValue()) {
            Map<String, AreaExecuteInfo> executeInfos = autoSwitch.getExecuteInfos();
            // Record "3" was put by step 3 and is changed in place inside the task's map, so the
            // update below saves it.
            AreaExecuteInfo areaExecuteInfo1 = executeInfos.get("3");
            areaExecuteInfo1.setExecuteStatus(SwitchExecuteStatus.SUCCESS.getCode());

            autoSwitch.setStatus(SwitchExecuteStatus.SUCCESS.getCode());
            // Saved before the mail is sent, so a mail failure caught below cannot leave the task
            // unfinished.
            autoSwitchDao.update(autoSwitch);
            log.info("自动发版功能-任务id" + autoSwitch.getId() + "的正式区切版完成，关联no" + autoSwitch.getPrdSwitchNo());

            try {
                // Contacts are the text between the last '(' and the next ')' of createBy, e.g.
                // "user(u01)" gives "u01". A missing ')' or a null createBy throws here. The catch
                // only logs it, so the task result is already saved and only the mail is skipped.
                String contacts = autoSwitch.getCreateBy().substring(autoSwitch.getCreateBy().lastIndexOf('(')+1,autoSwitch.getCreateBy().indexOf(')',autoSwitch.getCreateBy().lastIndexOf('(')+1));
                emailNoticeService.sendAppSwitchNotice(contacts,autoSwitch.getApplication(),envName,"切版成功，请及时验证");
            }catch (Exception e)
            {
                log.warn("正式区切版邮件通知失败，异常信息"+e.getMessage());
            }
        }
        // 如果返回的部署状态是报错
        else if (deployStatus != null && -1 == deployStatus.intValue()) {
            Map<String, AreaExecuteInfo> executeInfos = autoSwitch.getExecuteInfos();
            AreaExecuteInfo areaExecuteInfo1 = executeInfos.get("3");
            areaExecuteInfo1.setExecuteStatus(SwitchExecuteStatus.FAILED.getCode());

            autoSwitch.setStatus(SwitchExecuteStatus.FAILED.getCode());
            autoSwitchDao.update(autoSwitch);
            log.info("自动发版功能-任务id" + autoSwitch.getId() + "的正式区切版失败，关联no" + autoSwitch.getPrdSwitchNo());
            try {
                String contacts = autoSwitch.getCreateBy().substring(autoSwitch.getCreateBy().lastIndexOf('(')+1,autoSwitch.getCreateBy().indexOf(')',autoSwitch.getCreateBy().lastIndexOf('(')+1));
                emailNoticeService.sendAppSwitchNotice(contacts,autoSwitch.getApplication(),envName,"切版失败，请手动重新切版并验证");
            }catch (Exception e)
            {
                log.warn("正式区切版邮件通知失败，异常信息"+e.getMessage());
            }
        } else {
            // Any other status, null included, keeps step S3 and polls again in 100 seconds.
            delayedQueue.offer(autoSwitch.getId(), 100, TimeUnit.SECONDS);
            log.info("自动发版功能-任务id" + autoSwitch.getId() + "的正式区区切版还在执行中，等待下次执行结果查询，关联no" + autoSwitch.getPrdSwitchNo());
        }
    }

    /**
     * 执行正式区切版
     *
     * @param autoSwitch
     */
    public void executeStep3(AutoSwitch autoSwitch) {
        // Polls the prod publish started in step 2, then starts the prod switch if one is
        // configured.
        String executeType = autoSwitch.getExecuteStep();
        if (!AutoSwitchStepEnum.S2.getCode().equals(executeType)) {
            log.warn("自动发版功能-任务id" + autoSwitch.getId() + "任务状态不为S2，不能执行步骤3，任务状态" + executeType + "请检查数据");
            return;
        }
        String lastNo = autoSwitch.getLastNo();
        Date date = new Date();
        // The status query uses the task's lastNo; prdDeployNo appears only in the log text here.
        BigDecimal deployStatus = deployerService.getDeployStatus(lastNo, autoSwitch.getApplication());
        // 如果返回的部署状态是完成
        if (deployStatus != null && 1 == deployStatus.intValue()) {
            log.info("自动发版功能-任务id" + autoSwitch.getId() + "的正式区发版完成，关联no" + autoSwitch.getPrdDeployNo());
            Map<String, AreaExecuteInfo> executeInfos = autoSwitch.getExecuteInfos();
            AreaExecuteInfo areaExecuteInfo1 = executeInfos.get("2");
            areaExecuteInfo1.setExecuteStatus(SwitchExecuteStatus.SUCCESS.getCode());
            DeployParamV3 prdSwitch = autoSwitch.getPrdSwitch();
            // With no prod switch config the task completes here as SUCCESS, and the step stays
            // S2.
            if (prdSwitch != null) {
                AreaExecuteInfo areaExecuteInfo = new AreaExecuteInfo();
                areaExecuteInfo.setExecuteTime(date);
                areaExecuteInfo.setEnv(prdSwitch.getEnv());
                areaExecuteInfo.setType("switch");
                areaExecuteInfo.setEnvServiceId(prdSwitch.getEnvServiceId());
                String no = null;
                try {
                    no = deployerService.deployApplicationSwitch(prdSwitch);
                } catch (Exception e) {
                    areaExecuteInfo.setExecuteNo(no);
                    areaExecuteInfo.setExecuteStatus(SwitchExecuteStatus.FAILED.getCode());
                    executeInfos.put("3", areaExecuteInfo);
                    autoSwitch.setPrdSwitchNo(no);
                    autoSwitch.setStatus(SwitchExecuteStatus.FAILED.getCode());
                    autoSwitch.setExecuteStep(AutoSwitchStepEnum.S3.getCode());
                    autoSwitchDao.update(autoSwitch);
                    log.info("自动发版功能-开始执行任务id" + autoSwitch.getId() + "的正式区发版功能,发版失败，关联no" + no+"------异常信息"+e.getMessage());
                    return;
                }
                areaExecuteInfo.setExecuteNo(no);
                areaExecuteInfo.setExecuteStatus(SwitchExecuteStatus.EXECUTE.getCode());
                executeInfos.put("3", areaExecuteInfo);
                autoSwitch.setPrdSwitchNo(no);
                autoSwitch.setExecuteStep(AutoSwitchStepEnum.S3.getCode());
                autoSwitchDao.update(autoSwitch);
                // Only a started switch is re-offered; step 4 will poll it by prdSwitchNo.
                delayedQueue.offer(autoSwitch.getId(), 100, TimeUnit.SECONDS);
                log.info("自动发版功能-开始执行任务id" + autoSwitch.getId() + "的正式区发版功能，关联no" + no);
            } else {
                autoSwitch.setStatus(SwitchExecuteStatus.SUCCESS.getCode());
                autoSwitchDao.update(autoSwitch);
                log.info("自动发版功能-任务id" + autoSwitch.getId() + "任务完成，关联no" + autoSwitch.getPrdDeployNo());
            }
        }
        // 如果返回的部署状态是报错
        else if (deployStatus != null && -1 == deployStatus.intValue()) {
            // A status of -1 marks record "2" and the whole task FAILED, with no re-offer.
            Map<String, AreaExecuteInfo> executeInfos = autoSwitch.getExecuteInfos();
            AreaExecuteInfo areaExecuteInfo1 = executeInfos.get("2");
            areaExecuteInfo1.setExecuteStatus(SwitchExecuteStatus.FAILED.getCode());

            autoSwitch.setStatus(SwitchExecuteStatus.FAILED.getCode());
            autoSwitchDao.update(autoSwitch);
            log.info("自动发版功能-任务id" + autoSwitch.getId() + "任务失败，关联no" + autoSwitch.getPrdDeployNo());
        } else {
            // Still running or no status: the step stays S2 and the publish is polled again later.
            delayedQueue.offer(autoSwitch.getId(), 100, TimeUnit.SECONDS);
            log.info("自动发版功能-任务id" + autoSwitch.getId() + "的正式区版还在执行中，等待下次执行结果查询，关联no" + autoSwitch.getPrdDeployNo());
        }
    }

    /**
     * 执行正式区发版
     *
     * @param autoSwitch
     */
    public void executeStep2(AutoSwitch autoSwitch) {
        // Polls the test switch started in step 1, then starts the prod publish if one is
        // configured.
        String executeType = autoSwitch.getExecuteStep();
        if (!AutoSwitchStepEnum.S1.getCode().equals(executeType)) {
            log.warn("自动发版功能-任务id" + autoSwitch.getId() + "任务状态不为S1，不能执行步骤2，任务状态" + executeType + "请检查数据");
            return;
        }
        String lastNo = autoSwitch.getLastNo();
        Date date = new Date();
        BigDecimal deployStatus = deployerService.getProcessStatus(lastNo, autoSwitch.getApplication());
        // 如果返回的部署状态是完成
        if (deployStatus != null && 1 == deployStatus.intValue()) {
            log.info("自动发版功能-任务id" + autoSwitch.getId() + "的测试区切版完成，关联no" + autoSwitch.getTestSwitchNo());
            Map<String, AreaExecuteInfo> executeInfos = autoSwitch.getExecuteInfos();
            AreaExecuteInfo areaExecuteInfo1 = executeInfos.get("1");
            areaExecuteInfo1.setExecuteStatus(SwitchExecuteStatus.SUCCESS.getCode());
            // The config comes from getPrdPublish and is sent to deployApplication; its result
            // goes to record "2" and prdDeployNo.
            DeployParamV3 prdSwitch = autoSwitch.getPrdPublish();
            if (prdSwitch != null) {
                AreaExecuteInfo areaExecuteInfo = new AreaExecuteInfo();
                areaExecuteInfo.setExecuteTime(date);
                areaExecuteInfo.setEnv(prdSwitch.getEnv());
                areaExecuteInfo.setEnvServiceId(prdSwitch.getEnvServiceId());
                areaExecuteInfo.setType("publish");
                String no = null;
                try {
                    no = deployerService.deployApplication(prdSwitch);
                } catch (Exception e) {
                    // As in the other steps, the step advances to S2 together with FAILED, so the
                    // task ends at the next dispatch check.
                    areaExecuteInfo.setExecuteNo(no);
                    areaExecuteInfo.setExecuteStatus(SwitchExecuteStatus.FAILED.getCode());
                    executeInfos.put("2", areaExecuteInfo);
                    autoSwitch.setPrdDeployNo(no);
                    autoSwitch.setStatus(SwitchExecuteStatus.FAILED.getCode());
                    autoSwitch.setExecuteStep(AutoSwitchStepEnum.S2.getCode());
                    autoSwitchDao.update(autoSwitch);
                    log.info("自动发版功能-开始执行任务id" + autoSwitch.getId() + "的正式区发版功能,发版失败，关联no" + no+"------异常信息"+e.getMessage());
                    e.printStackTrace();
                    return;
                }

                areaExecuteInfo.setExecuteNo(no);
                areaExecuteInfo.setExecuteStatus(SwitchExecuteStatus.EXECUTE.getCode());
                executeInfos.put("2", areaExecuteInfo);
                autoSwitch.setPrdDeployNo(no);
                autoSwitch.setExecuteStep(AutoSwitchStepEnum.S2.getCode());
                autoSwitchDao.update(autoSwitch);

                // The re-offer after saving S2 sends the next pass to step 3, which polls this
                // publish.
                delayedQueue.offer(autoSwitch.getId(), 100, TimeUnit.SECONDS);
                log.info("自动发版功能-开始执行任务id" + autoSwitch.getId() + "的正式区发版功能，关联no" + no);
            } else {
                // With no prod publish config the task completes after the test switch, and the
                // step stays S1.
                autoSwitch.setStatus(SwitchExecuteStatus.SUCCESS.getCode());
                log.info("自动发版功能-任务id" + autoSwitch.getId() + "任务完成，关联no" + autoSwitch.getTestSwitchNo());
                autoSwitchDao.update(autoSwitch);
            }
        }
        // 如果返回的部署状态是报错
        else if (deployStatus != null && -1 == deployStatus.intValue()) {
            // A status of -1 marks record "1", the test switch, and the task FAILED.
            Map<String, AreaExecuteInfo> executeInfos = autoSwitch.getExecuteInfos();
            AreaExecuteInfo areaExecuteInfo1 = executeInfos.get("1");
            areaExecuteInfo1.setExecuteStatus(SwitchExecuteStatus.FAILED.getCode());

            autoSwitch.setStatus(SwitchExecuteStatus.FAILED.getCode());
            log.info("自动发版功能-任务id" + autoSwitch.getId() + "任务失败，关联no" + autoSwitch.getTestSwitchNo());
            autoSwitchDao.update(autoSwitch);
        } else {
            // 再次查询
            delayedQueue.offer(autoSwitch.getId(), 100, TimeUnit.SECONDS);
            log.info("自动发版功能-任务id" + autoSwitch.getId() + "的测试区切版还在执行中，等待下次执行结果查询，关联no" + autoSwitch.getTestSwitchNo());
        }

    }

    /**
     * 执行测试区切版的步骤
     *
     * @param autoSwitch
     */
    public void executeStep1(AutoSwitch autoSwitch) {
        // Polls the test publish started in step 0 and, once it is done, starts the test switch.
        String executeType = autoSwitch.getExecuteStep();
        if (!AutoSwitchStepEnum.S0.getCode().equals(executeType)) {
            log.warn("自动发版功能-任务id" + autoSwitch.getId() + "任务状态不为S0，不能执行步骤1，任务状态" + executeType + "请检查数据");
            return;
        }
        // 查询测试区发版的部署状态
        String lastNo = autoSwitch.getLastNo();
        // The status query uses the task's lastNo; testDeployNo, set by step 0, is not read here.
        BigDecimal deployStatus = deployerService.getDeployStatus(lastNo, autoSwitch.getApplication());
        // 如果返回的部署状态是完成
        Map<String, AreaExecuteInfo> executeInfos = autoSwitch.getExecuteInfos();
        if (deployStatus != null && 1 == deployStatus.intValue()) {
            // Record "0" was written by step 0; the done and error branches both update it in
            // place.
            AreaExecuteInfo areaExecuteInfo1 = executeInfos.get("0");
            areaExecuteInfo1.setExecuteStatus(SwitchExecuteStatus.SUCCESS.getCode());
            // 1.执行测试区切版
            DeployParamV3 testWitch = autoSwitch.getTestSwitch();
            String jsonString = JSONObject.toJSONString(testWitch);
            Date date = new Date();
            log.info("开始测试区切版，切版配置如下" + jsonString);
            // With no test switch config the task ends as SUCCESS right after the test publish;
            // the step stays S0 and record "0", marked above, is saved with it.
            if (testWitch == null) {
                autoSwitch.setStatus(SwitchExecuteStatus.SUCCESS.getCode());
                autoSwitchDao.update(autoSwitch);
                return;
            }
            String no = null;
            try {
                no = deployerService.deployApplicationSwitch(testWitch);
            }catch (Exception e)
            {
                // On an exception the step still advances to S1 with FAILED status, and record "1"
                // is created with a null number because no was never assigned.
                autoSwitch.setExecuteStep(AutoSwitchStepEnum.S1.getCode());
                autoSwitch.setStatus(SwitchExecuteStatus.FAILED.getCode());
                autoSwitch.setTestSwitchNo(no);
                AreaExecuteInfo areaExecuteInfo = new AreaExecuteInfo();
                areaExecuteInfo.setExecuteNo(no);
                areaExecuteInfo.setExecuteTime(date);
                areaExecuteInfo.setType("switch");
                areaExecuteInfo.setEnv(testWitch.getEnv());
                areaExecuteInfo.setEnvServiceId(testWitch.getEnvServiceId());
                areaExecuteInfo.setExecuteStatus(SwitchExecuteStatus.FAILED.getCode());
                executeInfos.put("1", areaExecuteInfo);
                autoSwitchDao.update(autoSwitch);

                log.info("自动发版功能-开始执行任务id" + autoSwitch.getId() + "的测试求切版功能功能,切版失败，关联no" + no+"------异常信息"+e.getMessage());
                e.printStackTrace();
                return;
            }
            // The success path builds the same record as the failure path but with EXECUTE status,
            // then re-offers so step 2 can poll the switch.
            autoSwitch.setExecuteStep(AutoSwitchStepEnum.S1.getCode());
            autoSwitch.setTestSwitchNo(no);
            AreaExecuteInfo areaExecuteInfo = new AreaExecuteInfo();
            areaExecuteInfo.setExecuteNo(no);
            areaExecuteInfo.setType("switch");
            areaExecuteInfo.setExecuteTime(date);
            areaExecuteInfo.setEnv(testWitch.getEnv());
            areaExecuteInfo.setEnvServiceId(testWitch.getEnvServiceId());
            areaExecuteInfo.setExecuteStatus(SwitchExecuteStatus.EXECUTE.getCode());
            executeInfos.put("1", areaExecuteInfo);
            autoSwitchDao.update(autoSwitch);


            delayedQueue.offer(autoSwitch.getId(), 100, TimeUnit.SECONDS);
            log.info("自动发版功能-开始执行任务id" + autoSwitch.getId() + "的测试区切版功能，关联no" + no);

        }
        // 如果返回的部署状态是报错
        else if (deployStatus != null && -1 == deployStatus.intValue()) {
            // A status of -1 marks record "0" and the task FAILED, which ends it at the next
            // status check.
            AreaExecuteInfo areaExecuteInfo1 = executeInfos.get("0");
            areaExecuteInfo1.setExecuteStatus(SwitchExecuteStatus.FAILED.getCode());
            autoSwitch.setStatus(SwitchExecuteStatus.FAILED.getCode());
            log.info("自动发版功能-任务id" + autoSwitch.getId() + "任务失败，关联no" + autoSwitch.getTestSwitchNo());
            autoSwitchDao.update(autoSwitch);
        } else {
            // Still running or no status: the step stays S0 and the test publish is polled again
            // in 100 seconds.
            delayedQueue.offer(autoSwitch.getId(), 100, TimeUnit.SECONDS);
            log.info("自动发版功能-任务id" + autoSwitch.getId() + "的测试区发版还在执行中，等待下次执行结果查询，关联no" + autoSwitch.getLastNo());
        }

    }

}
