/*
 * Locks and unlocks data flows and scene triggers, and runs the workflow by which users ask for
 * such data to be unlocked, stored as DataPermissionApply records. lock and unlock set the lock
 * status directly. apply stores a pending "APPLY" record and sends an in-app notice to the
 * application's managers. approveApply marks records "FINISH" and, for approved requests other
 * than data edits, unlocks the referenced scene trigger or data flow. The requester string
 * "nickName(name)" built from the current user is the shared key: myApplyPage matches it exactly,
 * while getApplyDetail and getPassRecord match its trailing "(name)".
 */
package com.drarenor.athena.agiledata.service.impl;

import cn.hutool.core.collection.CollUtil;

import com.drarenor.athena.agiledata.constant.ViewTypeEnum;
import com.drarenor.athena.agiledata.dao.DataFlowDao;
import com.drarenor.athena.agiledata.dao.DataPermissionDao;
import com.drarenor.athena.agiledata.dao.SceneTriggerDao;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.dataPermission.DataPermissionApply;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.dto.dataPermission.ApplyUnlockRequest;
import com.drarenor.athena.agiledata.dto.dataPermission.CancelUnlockApplyRequest;
import com.drarenor.athena.agiledata.dto.dataPermission.MyApplyPageRequest;
import com.drarenor.athena.agiledata.dto.dataPermission.MyApplyPageResponse;
import com.drarenor.athena.agiledata.dto.dataPermission.UnLockApplyPageRequest;
import com.drarenor.athena.agiledata.dto.dataPermission.UnLockApplyPageResponse;
import com.drarenor.athena.agiledata.enums.ApplyDataTypeEnum;
import com.drarenor.athena.agiledata.enums.LockStatusEnum;
import com.drarenor.athena.agiledata.enums.RequestTypeEnum;
import com.drarenor.athena.agiledata.service.DataPermissionService;
import com.drarenor.athena.auth.domain.QueryAuthParam;
import com.drarenor.athena.auth.metadata.domain.AuthorityPolicy;
import com.drarenor.athena.auth.metadata.domain.ResourceRole;
import com.drarenor.athena.auth.service.AuthApiService;
import com.drarenor.athena.auth.service.AuthService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.mqtt.MessageTypeEnum;
import com.drarenor.athena.config.mqtt.MqttTopicTypeEnum;
import com.drarenor.athena.domain.mqtt.UserMessageNotification;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.user.UserHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class DataPermissionServiceImpl implements DataPermissionService {

    @Autowired
    private DataFlowDao dataFlowDao;

    @Autowired
    private SceneTriggerDao sceneTriggerDao;

    /**
     * Stores and queries the apply records; every workflow method below reads or writes through
     * it.
     */
    @Autowired
    private DataPermissionDao dataPermissionDao;

    @Autowired
    private AuthService authService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private AuthApiService authApiService;

    @Autowired
    private TranslateService translateService;

    /**
     * Used for two raw Mongo operations: the manager lookup in the "resourceRole" collection and
     * the insert of the in-app notification.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * Sets every matched record to LOCK and saves each one separately, so a failure partway leaves
     * earlier records already locked.
     */
    @Override
    public void lock(String appCode, List<String> codes,String type) {
        // The "all" branch does not reject empty codes, and it locks only records whose status
        // passes the filters below; what the DAOs return for empty codes depends on their own
        // queries.
        if("all".equals(type)){
            List<DataFlow> dataFlows = dataFlowDao.getDataFlows(appCode,codes);
            // Only data flows with status 2 are locked in "all" mode; others keep their current
            // lock status.
            dataFlows = dataFlows.stream().filter(x->x.getStatus() == 2).collect(Collectors.toList());
            for (DataFlow dataFlow :dataFlows){
                dataFlow.setLockStatus(LockStatusEnum.LOCK.getCode());
                dataFlowDao.save(dataFlow);
            }
            List<SceneTrigger> sceneTriggers  = sceneTriggerDao.getFullList(appCode,codes);
            // Metric and dataset triggers are judged by their metric status and scene triggers by
            // their basic info status, each needing 1; any other view type is left unlocked.
            sceneTriggers = sceneTriggers.stream().filter(x->{
                if(x.getViewType().equals(ViewTypeEnum.METRIC.getType()) || x.getViewType().equals(ViewTypeEnum.DATASET.getType())){
                   return x.getMetric().getStatus() == 1;
                }else if(x.getViewType().equals(ViewTypeEnum.SCENE.getType())){
                    return x.getBasicInfo().getStatus() == 1;
                }
                return false;
            }).collect(Collectors.toList());
            for (SceneTrigger sceneTrigger:sceneTriggers){
                sceneTrigger.setLockStatus(LockStatusEnum.LOCK.getCode());
                sceneTriggerDao.save(sceneTrigger);
            }
            return;
        }
        // Outside "all" mode an explicit list is required, and no status filter is applied.
        if(CollUtil.isEmpty(codes)){
            throw new BusinessException("锁定数据不能为空。");
        }
        // Any type other than "dataFlow", including null, falls through to the scene trigger
        // branch.
        if("dataFlow".equals(type)){
            List<DataFlow> dataFlows = dataFlowDao.getDataFlows(appCode,codes);
            for (DataFlow dataFlow :dataFlows){
                dataFlow.setLockStatus(LockStatusEnum.LOCK.getCode());
                dataFlowDao.save(dataFlow);
            }
        }else{
            List<SceneTrigger> sceneTriggers  = sceneTriggerDao.getFullList(appCode,codes);
            for (SceneTrigger sceneTrigger:sceneTriggers){
                sceneTrigger.setLockStatus(LockStatusEnum.LOCK.getCode());
                sceneTriggerDao.save(sceneTrigger);
            }
        }

    }

    /**
     * Scene triggers are reset first, then data flows; what each reset writes is defined in the
     * DAOs.
     */
    @Override
    public void initLockStatus() {
        sceneTriggerDao.initLockStatus();
        dataFlowDao.initLockStatus();
    }

    /**
     * Mirrors lock, with one difference: the "all" branch unlocks every matched data flow and
     * scene trigger without filtering by status.
     */
    @Override
    public void unlock(String appCode, List<String> codes, String type) {
        if("all".equals(type)){
            List<DataFlow> dataFlows = dataFlowDao.getDataFlows(appCode,codes);
            for (DataFlow dataFlow :dataFlows){
                dataFlow.setLockStatus(LockStatusEnum.UNLOCK.getCode());
                dataFlowDao.save(dataFlow);
            }
            List<SceneTrigger> sceneTriggers  = sceneTriggerDao.getFullList(appCode,codes);
            for (SceneTrigger sceneTrigger:sceneTriggers){
                sceneTrigger.setLockStatus(LockStatusEnum.UNLOCK.getCode());
                sceneTriggerDao.save(sceneTrigger);
            }
            return;
        }
        // An empty or null list is only rejected outside "all" mode, as in lock.
        if(CollUtil.isEmpty(codes)){
            throw new BusinessException("解锁数据不能为空。");
        }
        if("dataFlow".equals(type)){
            List<DataFlow> dataFlows = dataFlowDao.getDataFlows(appCode,codes);
            for (DataFlow dataFlow:dataFlows){
                dataFlow.setLockStatus(LockStatusEnum.UNLOCK.getCode());
                dataFlowDao.save(dataFlow);
            }
        }else{
            List<SceneTrigger> sceneTriggers  = sceneTriggerDao.getFullList(appCode,codes);
            for (SceneTrigger sceneTrigger:sceneTriggers){
                sceneTrigger.setLockStatus(LockStatusEnum.UNLOCK.getCode());
                sceneTriggerDao.save(sceneTrigger);
            }
        }
    }

    /**
     * Creates one pending unlock request for the current user, then notifies the application's
     * managers; the record is inserted before the notification, so a failed notification still
     * leaves the request stored.
     */
    @Override
    public void apply(ApplyUnlockRequest request) {
        UserPO user = UserHelper.getCurrentUser();
        // The display string "nickName(name)" is stored as requester and createBy and is what
        // later queries match on.
        String userName = user.getNickName()+"("+user.getName()+")";
        // Existing records for the same user, data code and request type that are still in "APPLY"
        // status are checked for duplicates.
        List<DataPermissionApply> applies = dataPermissionDao.getList(userName,request.getDataCode(),request.getRequestType(),"APPLY");
        if(CollUtil.isNotEmpty(applies)){
           // A pending record with no valid period counts as live indefinitely, and one whose
           // period has passed is ignored; an unparseable period makes LocalDateTime.parse throw
           // DateTimeParseException.
           List<DataPermissionApply> validApplies = applies.stream().filter(x->{
                if (StringUtils.isNotEmpty(x.getValidPeriod())) {
                    DateTimeFormatter formatter1 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    LocalDateTime dateTime1= LocalDateTime.parse(x.getValidPeriod(), formatter1);
                    LocalDateTime now1 = LocalDateTime.now();
                    // 判断是否已过期
                    if (dateTime1.isBefore(now1)) {
                        return false;
                    }
                    return true;
                }
                return true;
            }).collect(Collectors.toList());
            // At least one still-live pending request blocks a new one, so a user can hold only
            // one open request per data code and request type.
            if(CollUtil.isNotEmpty(validApplies)){
                throw new BusinessException("已申请成功，请联系管理者审批。");
            }
        }
        DataPermissionApply apply = new DataPermissionApply();
        // Copies matching properties from the request; the fields set after this line override
        // whatever was copied.
        BeanUtils.copyProperties(request,apply);
        Date date = new Date();
        String dataTypeName = ApplyDataTypeEnum.getName(request.getDataType());
        // The request type selects a format template; when the type has none, context keeps
        // whatever was copied from the request.
        String contextModel = RequestTypeEnum.getContextModel(request.getRequestType());
        if(contextModel != null){
            // Arguments are passed in the order type name, type name, data name, type name, data
            // code, and the template decides which positions it uses; String.format ignores
            // surplus arguments.
            apply.setContext(String.format(contextModel, dataTypeName, dataTypeName, request.getDataName(), dataTypeName, request.getDataCode()));
        }
        apply.setRequestReason(request.getRequestReason());
        String validPeriod = request.getValidPeriod();
        // A non-empty period must not lie before the current time, judged in the server's default
        // zone; a value one second in the past is rejected here before anything is stored.
        if (StringUtils.isNotEmpty(validPeriod)) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime dateTime = LocalDateTime.parse(validPeriod, formatter);
            LocalDateTime now = LocalDateTime.now();
            if (dateTime.isBefore(now)) {
                throw new BusinessException("有效期不能早于当前时间");
            }
        } else {
            apply.setValidPeriod(validPeriod);
        }
        apply.setCreateDate(date);
        apply.setCreateBy(userName);
        apply.setRequestTime(date);
        apply.setRequester(userName);
        apply.setApproveStatus("APPLY");
        dataPermissionDao.insert(apply);
        // May be null when no manager is found, in which case the notification is still inserted
        // with null recipient ids.
        List<String> roles = getApplicationRoleUser(request.getAppCode());
        //发送应用内消息
        UserMessageNotification messageNotification = new UserMessageNotification();
        messageNotification.setUserId(user.getName());
        messageNotification.setApplication(request.getAppCode());
        messageNotification.setUserIds(roles);
        // The notice is visible for exactly one day: created at 10:00, it becomes invalid at 10:00
        // on the next day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 1);
        Date nextDay = calendar.getTime();
        messageNotification.setType(MessageTypeEnum.DATA_APPLY_NOTICE.getCode());
        messageNotification.setValidTime(date);
        messageNotification.setInvalidTime(nextDay);
        messageNotification.setTopicType(MqttTopicTypeEnum.USER.getType());
        Map<String, MultiLanguageDTO<String>> lang = new HashMap<>();
        // The message text is built in Chinese; zh_CN and en_US both carry it unchanged and only
        // zh_TW goes through the translation service.
        String value = request.getAppName() + "(" + request.getAppCode() + ")存在待审批的申请单。";
        messageNotification.setWriting(value);
        MultiLanguageDTO<String> valueLang = new MultiLanguageDTO<>();
        valueLang.setZh_CN(value);
        valueLang.setEn_US(value);
        valueLang.setZh_TW(translateService.getTranslateLocale(value, "zh_TW"));
        lang.put("writing", valueLang);
        messageNotification.setTitle(RequestTypeEnum.getName(request.getRequestType()));
        MultiLanguageDTO<String> title = new MultiLanguageDTO<>();
        title.setZh_CN(messageNotification.getTitle());
        title.setEn_US(messageNotification.getTitle());
        title.setZh_TW(translateService.getTranslateLocale(messageNotification.getTitle(), "zh_TW"));
        lang.put("title", title);
        messageNotification.setContent(value);
        // The same MultiLanguageDTO instance backs both "writing" and "content", so a change to
        // one changes the other.
        lang.put("content", valueLang);
        messageNotification.setLang(lang);
        // A random UUID with the "DAN_" prefix gives each notification its own code.
        messageNotification.setCode("DAN_" + UUID.randomUUID());
        messageNotification.setStatus(1);
        mongoPrimaryRepositoryDecorator.insert(messageNotification);
    }

    /**
     * Finds the user ids holding the "application:mgr" role on the given application with status
     * "PASSED", reading from the "resourceRole" collection.
     */
    private List<String> getApplicationRoleUser(String application) {
        // Users holding a passed manager role on the application
        Criteria criteria = Criteria.where("resourceId").is(application)
                .and("role").is("application:mgr")
                .and("resourceType").is("application")
                .and("status").is("PASSED");
        Query query = new Query(criteria);
        // Only the userId field is returned
        query.fields().include("userId");
        List<ResourceRole> resourceRoles = mongoPrimaryRepositoryDecorator.find(query, ResourceRole.class, "resourceRole");
        if(CollUtil.isNotEmpty(resourceRoles)){
            return resourceRoles.stream().map(ResourceRole::getUserId).collect(Collectors.toList());
        }
        // Returns null rather than an empty list when no manager matches; callers must allow for
        // this.
        return null;
    }

    /**
     * The existence check passes as soon as any one of the ids is found; every requested id is
     * then passed to delete, including ids that were not found.
     */
    @Override
    public void cancelApply(CancelUnlockApplyRequest request) {
        List<DataPermissionApply> dataPermissionApplies = dataPermissionDao.getByIds(request.getIds());
        if(CollUtil.isEmpty(dataPermissionApplies)){
            throw new BusinessException("未查询到申请记录。");
        }
        for (String id:request.getIds()){
            dataPermissionDao.delete(id);
        }
    }

    /**
     * Finishes every found record with the given result and the current user as approver; ids that
     * match nothing are skipped silently.
     */
    @Override
    public void approveApply(List<String> ids, String result) {
        List<DataPermissionApply> dataPermissionApplies = dataPermissionDao.getByIds(ids);
        if(CollUtil.isEmpty(dataPermissionApplies)){
            throw new BusinessException("未找到有效的申请记录。");
        }
        for (DataPermissionApply dataPermissionApply:dataPermissionApplies){
            dataPermissionApply.setApproveResult(result);
            dataPermissionApply.setApproveStatus("FINISH");
            Date date = new Date();
            // The current user is looked up on each pass, so every record in one call gets the
            // same approver and timestamps taken on that pass.
            UserPO user = UserHelper.getCurrentUser();
            String userName = user.getNickName()+"("+user.getName()+")";
            dataPermissionApply.setApprover(userName);
            dataPermissionApply.setApproveTime(date);
            dataPermissionApply.setEditDate(date);
            dataPermissionApply.setEditBy(userName);
            // The record is saved before the lock change, so it stays FINISH even when the
            // referenced scene trigger or data flow no longer exists.
            dataPermissionDao.save(dataPermissionApply);
            // Rejected requests and data edit requests change only the record; any other result,
            // not just an approval value, goes on to unlock the data.
            if("REJECT".equals(result) || RequestTypeEnum.DATA_EDIT.getCode().equals(dataPermissionApply.getRequestType())){
                continue;
            }
            //变更为可编辑的状态
            if(ApplyDataTypeEnum.SCENE.getCode().equals(dataPermissionApply.getDataType())||
                    ApplyDataTypeEnum.METRIC.getCode().equals(dataPermissionApply.getDataType()) ||
                    ApplyDataTypeEnum.DATASET.getCode().equals(dataPermissionApply.getDataType())){
                // Scene, metric and dataset requests all point at a scene trigger looked up by the
                // data code.
                SceneTrigger sceneTrigger = sceneTriggerDao.getOne(dataPermissionApply.getDataCode());
                if(null != sceneTrigger){
                    sceneTrigger.setLockStatus(LockStatusEnum.UNLOCK.getCode());
                    sceneTriggerDao.save(sceneTrigger);
                }
            }
            // Data flow requests unlock the data flow with that code; a null lookup leaves nothing
            // to change.
            if(ApplyDataTypeEnum.DATA_FLOW.getCode().equals(dataPermissionApply.getDataType())){
                DataFlow dataFlow = dataFlowDao.getDataFlow(dataPermissionApply.getDataCode());
                if(null != dataFlow){
                    dataFlow.setLockStatus(LockStatusEnum.UNLOCK.getCode());
                    dataFlowDao.save(dataFlow);
                }
            }
        }
    }

    /**
     * Pages through the current user's own requests in one application, with optional filters; the
     * requester is pinned to the caller's display string, so other users' records never appear.
     */
    @Override
    public MyApplyPageResponse myApplyPage(MyApplyPageRequest request) {
        UserPO user = UserHelper.getCurrentUser();
        String myName = user.getNickName()+"("+user.getName()+")";
        Integer pageNum = request.getPageNum();
        Integer pageSize = request.getPageSize();
        Criteria criteria = Criteria.where("appCode").is(request.getAppCode());
        criteria.and("requester").is(myName);
        if(StringUtils.isNotEmpty(request.getAppName())){
            // Pattern.quote makes the user text literal and the surrounding ".*" turns it into a
            // case-insensitive substring match: "sal" matches "Sales App".
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getAppName()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("appName").regex(pattern);
        }
        if(StringUtils.isNotEmpty(request.getRequestType())){
            criteria.and("requestType").is(request.getRequestType());
        }
        if(StringUtils.isNotEmpty(request.getRequestName())){
            criteria.and("requestName").is(request.getRequestName());
        }
        if(StringUtils.isNotEmpty(request.getAppType())){
            criteria.and("appType").is(request.getAppType());
        }
        if(StringUtils.isNotEmpty(request.getDataType())){
            criteria.and("dataType").is(request.getDataType());
        }
        if(StringUtils.isNotEmpty(request.getApproveStatus())){
            criteria.and("approveStatus").is(request.getApproveStatus());
        }
        if(StringUtils.isNotEmpty(request.getApproveResult())){
            criteria.and("approveResult").is(request.getApproveResult());
        }
        if(StringUtils.isNotEmpty(request.getContext())){
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getContext()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("context").regex(pattern);
        }
        if(StringUtils.isNotEmpty(request.getDataCode())){
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getDataCode()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("dataCode").regex(pattern);
        }
        if(StringUtils.isNotEmpty(request.getDataName())){
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getDataName()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("dataName").regex(pattern);
        }
        if(StringUtils.isNotEmpty(request.getApprover())){
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getApprover()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("approver").regex(pattern);
        }
        // A time range is applied only when both ends are given; a single bound is ignored. Both
        // ends are parsed as GMT+0 and included in the range.
        if(StringUtils.isNotEmpty(request.getRequestTimeStart()) && StringUtils.isNotEmpty(request.getRequestTimeEnd())){
            SimpleDateFormat sdf =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 设置时区为 GMT+0:00
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            Date beginDate;
            Date endDate;
            try {
                beginDate = sdf.parse(request.getRequestTimeStart());
                endDate = sdf.parse(request.getRequestTimeEnd());
            } catch (ParseException e) {
                throw new BusinessException("日期解析异常");
            }
            criteria.and("requestTime").gte(beginDate).lte(endDate);
        }

        if(StringUtils.isNotEmpty(request.getApproveTimeStart()) && StringUtils.isNotEmpty(request.getApproveTimeEnd())){
            SimpleDateFormat sdf =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 设置时区为 GMT+0:00
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            Date beginDate;
            Date endDate;
            try {
                beginDate = sdf.parse(request.getApproveTimeStart());
                endDate = sdf.parse(request.getApproveTimeEnd());
            } catch (ParseException e) {
                throw new BusinessException("日期解析异常");
            }
            criteria.and("approveTime").gte(beginDate).lte(endDate);
        }
        Query query = new Query(criteria);
        // The total is counted before sort, skip and limit are added, so it covers all matches
        // rather than just the current page.
        long count = dataPermissionDao.count(query);
        // Pages are 1-based and pageNum and pageSize must be non-null since they are unboxed:
        // pageNum 3 with pageSize 10 skips 20 records and returns up to 10, newest editDate first.
        query.with(Sort.by(Sort.Direction.DESC, "editDate"))
                .skip((pageNum - 1L) * pageSize).limit(pageSize);

        List<DataPermissionApply> dataPermissionApply = dataPermissionDao.find(query);
        if(CollUtil.isNotEmpty(dataPermissionApply)){
            dataPermissionApply.forEach(x->{
                String validPeriod = x.getValidPeriod();
                if(StringUtils.isNotEmpty(validPeriod)){
                    // The expiry note is appended only to the returned objects; this method does
                    // not save them back.
                    x.setContext(x.getContext()+"（有效期至："+validPeriod+"）");
                }
            });
        }
        return MyApplyPageResponse.builder().total(count).data(dataPermissionApply).build();
    }

    /**
     * Lists all requests in an application for approval, but only to callers whose function
     * policies pass the ":mgr" check in the current tenant; anyone else gets an empty page with
     * total 0.
     */
    @Override
    public UnLockApplyPageResponse getApplies(UnLockApplyPageRequest request) {
        //查询当前用户在应用上的权限策略
        QueryAuthParam queryAuthParam = new QueryAuthParam()
                .setResourceType("application")
                .setUserId(UserHelper.getCurrentUser().getName())
                .setResourceId(String.join(";", request.getAppCode()));
        List<AuthorityPolicy> policyList = authService.queryFuncAuthPolicy(queryAuthParam);
        //根据token查询当前租户id
        String currentTenantId = tenantService.getTenantByToken(UserHelper.getCurrentIamToken());
        //是否应用超管
        Boolean isAppMgr = authApiService.verifyAuthByQueryPolicy(policyList, new String[]{":mgr"}, "application", currentTenantId);
        Integer pageNum = request.getPageNum();
        Integer pageSize = request.getPageSize();
        Criteria criteria = Criteria.where("appCode").is(request.getAppCode());
        // Unlike myApplyPage, the requester is not pinned to the caller and can instead be
        // filtered by substring through dealCriteria.
        dealCriteria(criteria,request);
        // The criteria are built before this check but only queried for managers.
        if(isAppMgr){
            Query query = new Query(criteria);
            long count = dataPermissionDao.count(query);
            query.with(Sort.by(Sort.Direction.DESC, "editDate"))
                    .skip((pageNum - 1L) * pageSize).limit(pageSize);
            List<DataPermissionApply> dataPermissionApply = dataPermissionDao.find(query);
            if(CollUtil.isNotEmpty(dataPermissionApply)){
                dataPermissionApply.forEach(x->{
                    String validPeriod = x.getValidPeriod();
                    if(StringUtils.isNotEmpty(validPeriod)){
                        x.setContext(x.getContext()+"（有效期至："+validPeriod+"）");
                    }
                });
            }
            return UnLockApplyPageResponse.builder().total(count).data(dataPermissionApply).build();
        }
        return UnLockApplyPageResponse.builder().total(0L).data(new ArrayList<>()).build();
    }

    /**
     * Returns the current user's newest request, by createDate, for one data code and request
     * type, whatever its approval status, or null when there is none or its valid period has
     * passed.
     */
    @Override
    public DataPermissionApply getApplyDetail(UnLockApplyPageRequest request) {
        UserPO user = UserHelper.getCurrentUser();
        Criteria criteria = Criteria.where("appCode").is(request.getAppCode());
        criteria.and("requestType").is(request.getRequestType());
        criteria.and("dataCode").is(request.getDataCode());
        // Matches any requester string ending in "(name)" for the caller's login name, so a change
        // of nickname does not hide older records.
        criteria.and("requester").regex(Pattern.compile("\\(" + Pattern.quote(user.getName()) + "\\)$"));
        DataPermissionApply apply = dataPermissionDao.findOne(new Query(criteria).with(Sort.by(Sort.Direction.DESC, "createDate")));
        if(Objects.nonNull(apply)){
            String validPeriod = apply.getValidPeriod();
            if (StringUtils.isNotEmpty(validPeriod)) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime dateTime= LocalDateTime.parse(validPeriod, formatter);
                LocalDateTime now = LocalDateTime.now();
                // 判断是否已过期
                if (dateTime.isBefore(now)) {
                    return null;
                }
            }
            return apply;
        }
        return null;

    }

    /**
     * Returns the caller's requests for the given codes that have finished with approveResult
     * equal to "PAAS", as that string stands; an empty codes list matches nothing through the in
     * clause.
     */
    @Override
    public List<DataPermissionApply> getPassRecord(String appCode, List<String> codes, String requestType) {
        UserPO user = UserHelper.getCurrentUser();
        Criteria criteria = Criteria.where("appCode").is(appCode);
        criteria.and("requestType").is(requestType);
        criteria.and("dataCode").in(codes);
        criteria.and("approveStatus").is("FINISH");
        criteria.and("requester").regex(Pattern.compile("\\(" + Pattern.quote(user.getName()) + "\\)$"));
        criteria.and("approveResult").is("PAAS");
        return dataPermissionDao.find(new Query(criteria));
    }

    /**
     * Adds the optional filters used by getApplies onto the given criteria in place; exact matches
     * apply to the enumerated fields and substring matches to the free-text ones.
     */
    private void dealCriteria(Criteria criteria,UnLockApplyPageRequest request){
        if(StringUtils.isNotEmpty(request.getAppName())){
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getAppName()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("appName").regex(pattern);
        }
        if(StringUtils.isNotEmpty(request.getRequestType())){
            criteria.and("requestType").is(request.getRequestType());
        }
        if(StringUtils.isNotEmpty(request.getRequestName())){
            criteria.and("requestName").is(request.getRequestName());
        }
        if(StringUtils.isNotEmpty(request.getAppType())){
            criteria.and("appType").is(request.getAppType());
        }
        if(StringUtils.isNotEmpty(request.getDataType())){
            criteria.and("dataType").is(request.getDataType());
        }
        if(StringUtils.isNotEmpty(request.getApproveStatus())){
            criteria.and("approveStatus").is(request.getApproveStatus());
        }
        if(StringUtils.isNotEmpty(request.getApproveResult())){
            criteria.and("approveResult").is(request.getApproveResult());
        }
        if(StringUtils.isNotEmpty(request.getDataCode())){
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getDataCode()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("dataCode").regex(pattern);
        }
        if(StringUtils.isNotEmpty(request.getContext())){
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getContext()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("context").regex(pattern);
        }
        if(StringUtils.isNotEmpty(request.getDataName())){
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getDataName()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("dataName").regex(pattern);
        }
        // Substring match on the stored "nickName(name)" string, so either the nickname or the
        // login name can be searched.
        if(StringUtils.isNotEmpty(request.getRequester())){
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getRequester()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("requester").regex(pattern);
        }

        if(StringUtils.isNotEmpty(request.getApprover())){
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(request.getApprover()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("approver").regex(pattern);
        }
        // Time ranges follow the same rule as in myApplyPage: both ends are required, both are
        // parsed as GMT+0, and an unparseable value throws a BusinessException.
        if(StringUtils.isNotEmpty(request.getRequestTimeStart()) && StringUtils.isNotEmpty(request.getRequestTimeEnd())){
            SimpleDateFormat sdf =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 设置时区为 GMT+0:00
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            Date beginDate;
            Date endDate;
            try {
                beginDate = sdf.parse(request.getRequestTimeStart());
                endDate = sdf.parse(request.getRequestTimeEnd());
            } catch (ParseException e) {
                throw new BusinessException("日期解析异常");
            }
            criteria.and("requestTime").gte(beginDate).lte(endDate);
        }

        if(StringUtils.isNotEmpty(request.getApproveTimeStart()) && StringUtils.isNotEmpty(request.getApproveTimeEnd())){
            SimpleDateFormat sdf =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 设置时区为 GMT+0:00
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            Date beginDate;
            Date endDate;
            try {
                beginDate = sdf.parse(request.getApproveTimeStart());
                endDate = sdf.parse(request.getApproveTimeEnd());
            } catch (ParseException e) {
                throw new BusinessException("日期解析异常");
            }
            criteria.and("approveTime").gte(beginDate).lte(endDate);
        }
    }
}
