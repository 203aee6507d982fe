/*
 * Manages security audit tasks: it reads and writes SecurityTask records through a Mongo DAO, and
 * handles the outbound steps of an audit. Each outbound method resolves the application's tenant,
 * asks the deploy service for an integration token, then passes that token to the IAM, security
 * audit or email helper. A token result whose code is not 0 becomes a BusinessException, while
 * failed Spring Assert checks throw IllegalArgumentException. For mail, a caller takes failed
 * tasks that have not been mailed from getNeedSendMailTask and passes each one with its details to
 * sendSecurityAuditEmail, which finds the tenant's superadmins and hands off to sendMail to fill
 * the email parameters. The class keeps no mutable state beyond its injected beans and the env
 * property.
 */
package com.drarenor.athena.service.securityAudit.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.email.EmcEmailApiHelper;
import com.drarenor.athena.http.email.dto.EmailParamReqDto;
import com.drarenor.athena.http.email.dto.ResultDto;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.http.iam.dto.IamUserInfo;
import com.drarenor.athena.http.securityAudit.SecurityAuditApiHelper;
import com.drarenor.athena.http.securityAudit.dto.AuditDetailIdReqDto;
import com.drarenor.athena.http.securityAudit.dto.AuditDetailIdResDto;
import com.drarenor.athena.http.securityAudit.dto.AuditIdResDto;
import com.drarenor.athena.http.securityAudit.dto.SecurityResultDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.securityAudit.SecurityTask;
import com.drarenor.athena.mongodb.domain.securityAudit.SecurityTaskDetail;
import com.drarenor.athena.mongodb.repository.other.PresetDataRepository;
import com.drarenor.athena.mongodb.repository.securityAudit.SecurityTaskMongoDao;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.securityAudit.SecurityTaskService;

import jakarta.annotation.Resource;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class SecurityTaskServiceImpl implements SecurityTaskService {

    @Resource
    private SecurityTaskMongoDao securityTaskMongoDao;
    @Resource
    private DeployServiceApiHelper deployServiceApiHelper;

    @Resource
    private ApplicationMapper applicationMapper;
    @Resource
    private IamServiceApiHelper iamServiceApiHelper;
    @Resource
    private EmcEmailApiHelper emcEmailApiHelper;
    @Resource
    private SecurityAuditApiHelper securityAuditApiHelper;
    @Resource
    private PresetDataRepository presetDataRepository;
    @Resource
    private ApplicationService applicationService;

    /**
     * Used in two places in sendMail: as the env email parameter and as the key that picks the
     * platform URL from the preset config map.
     */
    @Value("${env}")
    private String env;

    /**
     * Preset data key whose value sendMail parses as a JSON object of environment name to URL.
     */
    private static final String ATHENA_DEV_PLATFORM_EVN_URL="athena_dev_platform_evn_url";

    /**
     * 根据状态查询安全审核任务
     * @param states
     * @param limit
     * @return
     */
    @Override
    public List<SecurityTask> getByState(List<Integer> states, Integer limit) {
        // A null or empty state list returns the shared immutable empty list without querying
        // Mongo, so callers must not add to the result.
        if (CollectionUtils.isEmpty(states)) {
            return Collections.EMPTY_LIST;
        }
        return this.securityTaskMongoDao.selectByState(states, limit);
    }

    /**
     * 根据id列表查询安全审核任务
     * @param ids
     * @return
     */
    @Override
    public List<SecurityTask> getByIds(List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.EMPTY_LIST;
        }
        return this.securityTaskMongoDao.selectByIds(ids);
    }

    /**
     * 保存或新增安全审核任务
     * @param securityTask
     */
    @Override
    public void save(SecurityTask securityTask) {
        this.securityTaskMongoDao.save(securityTask);
    }

    /**
     * Asks the DAO for tasks of the application in either the pass or the fail state and returns
     * the first one, or null when there are none; which task counts as first depends on the DAO
     * query's ordering.
     */
    @Override
    public SecurityTask getPreviousAuditPassOrFailByApplication(String application) {
        List<SecurityTask> result = this.securityTaskMongoDao.selectPreviousByApplicationAndState(application, Arrays.asList(SecurityTask.STATE_AUDIT_PASS, SecurityTask.STATE_AUDIT_FAIL));
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * 新增安全审核任务
     * @param securityTask
     */
    @Override
    public void add(SecurityTask securityTask) {
        this.securityTaskMongoDao.insert(securityTask);
    }

    /**
     * 根据id获取一个安全任务
     * @param id
     * @return
     */
    @Override
    public SecurityTask getOneById(String id) {
        // Goes through getByIds with a one-element list, so the empty-list shortcut never applies
        // here and the DAO is always queried.
        List<SecurityTask> securityTaskList = this.getByIds(Arrays.asList(id));
        return securityTaskList.isEmpty() ? null : securityTaskList.get(0);
    }

    /**
     * Paged form of the state query; like the limit form, it returns an empty list for null or
     * empty states without calling the DAO.
     */
    @Override
    public List<SecurityTask> getByState(List<Integer> states, int pageNum, int pageSize) {
        if (CollectionUtils.isEmpty(states)) {
            return Collections.EMPTY_LIST;
        }
        return securityTaskMongoDao.selectByState(states, pageNum, pageSize);
    }

    /**
     * 获取需要发送邮件的任务(限量获取)
     * @param limit
     * @return
     */
    @Override
    public List<SecurityTask> getNeedSendMailTask(int limit) {
        // Selects only tasks in the audit-fail state whose mail flag is NO_SEND_MAIL; this method
        // does not change the flag itself.
        return securityTaskMongoDao.selectByStateAndSendMailFlag(SecurityTask.STATE_AUDIT_FAIL, SecurityTask.NO_SEND_MAIL, limit);
    }

    /**
     * 发送安全审核邮件
     * @param securityTask
     * @param securityTaskDetailList
     * @return
     */
    @Override
    public ResultDto sendSecurityAuditEmail(SecurityTask securityTask, List<SecurityTaskDetail> securityTaskDetailList) {
        Application applicationPO = this.applicationService.getApplication(securityTask.getApplication());
        // A missing application fails here with IllegalArgumentException, before any remote call
        // is made.
        Assert.notNull(applicationPO, securityTask.getApplication() + " 未查询到applicationPO");
        ResultBean<String> less = deployServiceApiHelper.getIntegrationToken(applicationPO.getTenantId());
        // The deploy service reports success with code 0, and the token is then in getData(); any
        // other code takes the else branch.
        if (less.getCode().equals(0)) {
            // Uses the integration token as the credential to list the tenant's users in the
            // superadmin role, who become the mail recipients.
            List<IamUserInfo> superAdmin = iamServiceApiHelper.getIamUserInfoInRoleId("superadmin", less.getData());
            // With no superadmin there is nobody to mail, so the task fails here; the size in the
            // message is always 0.
            if (superAdmin.isEmpty()) {
                throw new BusinessException(String.format("TenantId: %s 未查到超级管理员账号，长度:%d", applicationPO.getTenantId(), superAdmin.size()));
            }
            return sendMail(securityTask, securityTaskDetailList, superAdmin);
        } else {
            throw new BusinessException(String.format("TenantId: %s 获取集成token失败", applicationPO.getTenantId()));
        }
    }

    /**
     * 获取新的审核流程id
     * @param securityTask
     * @return
     */
    @Override
    public String getNewAuditId(SecurityTask securityTask) {
        Application applicationPO = this.applicationService.getApplication(securityTask.getApplication());
        Assert.notNull(applicationPO, securityTask.getApplication() + " 未查询到applicationPO");
        ResultBean<String> less = deployServiceApiHelper.getIntegrationToken(applicationPO.getTenantId());
        if (less.getCode().equals(0)) {
            SecurityResultDto<AuditIdResDto> securityResultDto = securityAuditApiHelper.getAuditId(less.getData());
            // Success needs two checks: the outer status must equal SUCCESS_STATUE, and then the
            // inner response's success flag must be true; only then is the audit id read.
            Assert.isTrue(SecurityResultDto.SUCCESS_STATUE.equals(securityResultDto.getStatus()), "getAuditId fail " + securityResultDto.getStatusDescription());
            SecurityResultDto.Response<AuditIdResDto> response = securityResultDto.getResponse();
            Assert.isTrue(response.getSuccess(), "getAuditId fail " + response.getMessage());
            return response.getData().getAuditId();
        } else {
            throw new BusinessException(String.format("TenantId: %s 获取集成token失败", applicationPO.getTenantId()));
        }
    }

    /**
     * 获取审核详情id
     * @param securityTask
     * @param contentList
     * @return
     */
    @Override
    public List<String> getDetailIds(SecurityTask securityTask, List<String> contentList) {
        Application applicationPO = this.applicationService.getApplication(securityTask.getApplication());
        Assert.notNull(applicationPO, securityTask.getApplication() + " 未查询到applicationPO");
        ResultBean<String> less = deployServiceApiHelper.getIntegrationToken(applicationPO.getTenantId());
        if (less.getCode().equals(0)) {
            // Tenant info from IAM is combined with the task's auditId and the content strings to
            // build the detail-id request.
            IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(less.getData());
            Assert.notNull(iamTenantInfo, "getIamUserInfo 未获取到租户信息");
            AuditDetailIdReqDto auditDetailIdReqDto = AuditDetailIdReqDto.create(securityTask.getAuditId(), contentList, iamTenantInfo);
            SecurityResultDto<SecurityResultDto.AuditDetailData<AuditDetailIdResDto>> securityResultDto = securityAuditApiHelper.getDetailId(less.getData(), auditDetailIdReqDto);
            Assert.isTrue(SecurityResultDto.SUCCESS_STATUE.equals(securityResultDto.getStatus()), "getDetailId fail " + securityResultDto.getStatusDescription());
            SecurityResultDto.Response<SecurityResultDto.AuditDetailData<AuditDetailIdResDto>> response = securityResultDto.getResponse();
            Assert.isTrue(response.getSuccess(), "getDetailId fail " + response.getMessage());
            SecurityResultDto.AuditDetailData<AuditDetailIdResDto> data = response.getData();
            // Returns one id per entry of auditDetailList, in the order the audit service returned
            // them.
            return data.getAuditDetailList().stream().map(e -> e.getId()).collect(Collectors.toList());
        } else {
            throw new BusinessException(String.format("TenantId: %s 获取集成token失败", applicationPO.getTenantId()));
        }
    }

    /**
     * 获取安全审核配置
     * @param key
     * @return
     */
    @Override
    public  String getSecurityTaskConfig(String key) {
        PresetData presetData = this.presetDataRepository.findByKey(key);
        // An unknown key throws IllegalArgumentException that names the key, rather than returning
        // null.
        Assert.notNull(presetData, key + " 不存在对应的配置");
        return presetData.getValue();
    }

    @Override
    public String getTenantId(String application) {
        Application applicationPO = this.applicationService.getApplication(application);
        Assert.notNull(applicationPO, application + " 未查到application");
        return applicationPO.getTenantId();
    }

    @Override
    public String getTenantTeamId(String tenantId) {
        // Same token check as the other outbound methods, but it takes a tenant id directly, with
        // no application lookup.
        ResultBean<String> less = deployServiceApiHelper.getIntegrationToken(tenantId);
        if (less.getCode().equals(0)) {
            log.info("getTenantTeamId integrationToken obtained, tenantId " + tenantId);
            return iamServiceApiHelper.getTenantTeamId(less.getData());
        }
        throw new BusinessException(String.format("TenantId: %s 获取集成token失败", tenantId));
    }

    /**
     * 调用邮件服务发送邮件
     * @param securityTask
     * @param securityTaskDetailList
     * @param superAdminList
     */
    private ResultDto sendMail(SecurityTask securityTask, List<SecurityTaskDetail> securityTaskDetailList, List<IamUserInfo> superAdminList) {
        // 按照文件分组
        Map<String, List<SecurityTaskDetail>> pathMapDetail = securityTaskDetailList.stream().collect(Collectors.groupingBy(SecurityTaskDetail::getFilePath));
        // Maps each file path to a comma-joined list of that file's distinct violation items;
        // passed to the email as violationContent.
        HashMap<String, String> violationContentMap = new HashMap<>();
        pathMapDetail.forEach((key, detailList) -> {
            //违规项去重
            String violationContent = detailList.stream().map(detail -> {
                // Each detail's violationContent must be a JSON array of strings. Arrays from
                // details of the same file are flattened and de-duplicated in first-seen order, so
                // ["a","b"] and ["b","c"] give "a,b,c".
                return JSONObject.parseObject(detail.getViolationContent(), new TypeReference<List<String>>() {
                });
            }).flatMap(Collection::stream).distinct().collect(Collectors.joining(","));
            violationContentMap.put(key, violationContent);
        });

        // The display name comes from the dev-branch application; when that lookup returns null,
        // the raw application id is used as the name.
        Application application = this.applicationService.selectApplicationFromDevBranch(securityTask.getApplication());
        String securityTaskConfig = this.getSecurityTaskConfig(SecurityTaskServiceImpl.ATHENA_DEV_PLATFORM_EVN_URL);
        // The config is parsed as a generic map and indexed by env; if env is not a key, the url
        // parameter is null.
        Map<String, String> map = JSONObject.parseObject(securityTaskConfig, Map.class);
        Map<String, Object> emailParam = new HashMap<>();
        // The pattern yields timestamps such as year-month-day hour:minute:second with a 24-hour
        // clock, applied to the task's publish time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String applicationName = application == null ? securityTask.getApplication() : application.getName();
        emailParam.put("env", env);
        // For example, name Shop and id app1 are shown as Shop(app1).
        emailParam.put("applicationName", String.format("%s(%s)", applicationName, securityTask.getApplication()));
        emailParam.put("violationContent", violationContentMap);
        emailParam.put("publishTime", simpleDateFormat.format(securityTask.getPublishTime()));
        emailParam.put("url", map.get(env));
        EmailParamReqDto emailParamReqDto = new EmailParamReqDto();
        emailParamReqDto.setEventId("ATHENA_SECURITY_AUDIT_MAIL");
        // Caps recipients at five: with 8 superadmins the first 5 in IAM's order are mailed, and
        // with 3 all of them are.
        Integer emailSize = superAdminList.size() > 5 ? 5 : superAdminList.size();
        List<String> emailList = superAdminList.subList(0, emailSize).stream().map(IamUserInfo::getEmail).collect(Collectors.toList());
        // Recipient addresses are joined with semicolons into the single contacts string.
        String emails = String.join(";", emailList);
        log.info("发送邮箱地址：" + emails);
        emailParamReqDto.setContacts(emails);
        emailParamReqDto.setMessage(new EmailParamReqDto.Data(emailParam));
        // Returns the email service's ResultDto unchecked, so the caller must inspect it to learn
        // whether sending succeeded.
        return this.emcEmailApiHelper.sendEmail(emailParamReqDto);
    }
}
