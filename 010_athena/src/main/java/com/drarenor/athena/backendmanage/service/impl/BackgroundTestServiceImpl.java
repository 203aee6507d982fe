package com.drarenor.athena.backendmanage.service.impl;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.auth.metadata.domain.TenantUserResult;
import com.drarenor.athena.backendmanage.domain.ManageBackgroundUser;
import com.drarenor.athena.backendmanage.service.BackgroundService;
import com.drarenor.athena.backendmanage.vo.ActionTableDataVo;
import com.drarenor.athena.backendmanage.vo.ApplicationNumByTypeVo;
import com.drarenor.athena.backendmanage.vo.ApplicationNumVo;
import com.drarenor.athena.backendmanage.vo.ApplicationTableDataVo;
import com.drarenor.athena.backendmanage.vo.ApplicationVo;
import com.drarenor.athena.backendmanage.vo.BackGroundDataCardVo;
import com.drarenor.athena.backendmanage.vo.DataDrivenLineVo;
import com.drarenor.athena.backendmanage.vo.DetectionTableDataVo;
import com.drarenor.athena.backendmanage.vo.HooksTableDataVo;
import com.drarenor.athena.backendmanage.vo.ModelTableDataVo;
import com.drarenor.athena.backendmanage.vo.ProcessVo;
import com.drarenor.athena.backendmanage.vo.QueryDataCard2Vo;
import com.drarenor.athena.backendmanage.vo.SchemeViewTableData2Vo;
import com.drarenor.athena.backendmanage.vo.SchemeViewTableDataVo;
import com.drarenor.athena.backendmanage.vo.TaskTableDataVo;
import com.drarenor.athena.backendmanage.vo.UserVo;
import com.drarenor.athena.backendmanage.vo.WorkTableDataVo;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.ElementsDsl;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.BusinessDirTreeInfo;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.process.Process;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.mysql.repository.UserMapper;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.user.UserHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Spring service bean behind BackgroundService. Apart from injected collaborators and one
 * configuration value it holds no fields, so each call resolves its own tenant and builds fresh
 * Query objects.
 */
@Service
public class BackgroundTestServiceImpl implements BackgroundService {

    /**
     * These are deleteStatus values that most application listings and counts exclude, either
     * through $nin or through a pair of $ne conditions. Both operators also match documents that
     * have no deleteStatus field, so ordinary applications pass. The element-count and data-card
     * entry methods pick applications by abandon only, so those methods still include applications
     * in either state.
     */
    private static final String DELETING = "deleting";
    private static final String DELETE_FAILED = "deleteFailed";

    /**
     * Client for the remote deploy service. It supplies the tenant user list and the user total
     * for the user table and the data cards, and it supplies the per-application custom-publish
     * flags shown in the application table.
     */
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;
    /**
     * Primary Mongo access, used for most finds and counts. hooksCount relies on its findWithPage
     * for paged reads, while several other methods call mongoTemplate directly with the same kind
     * of Query.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private ApplicationMapper applicationMapper;

    /**
     * Direct template access. It is used by most Total methods, by the data-card counts, and by
     * the detection, scheme, process and task finds.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * MySQL user mapper. Only queryAllDataCard uses it, for the platform-wide user counts.
     */
    @Autowired
    private UserMapper userMapper;
    /**
     * Multi-version repository, used only by queryApplicationHooks to read PageView and
     * ActivityConfig documents. The summary hook counters read the same types through the primary
     * decorator instead.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    /**
     * Page design DAO, used only by queryApplicationHooks. The summary hook counters read
     * PageDesign through the primary decorator instead.
     */
    @Autowired
    private PageDesignDao pageDesignDao;
    /**
     * Environment name read from the singleModelPublishEnv property. It is passed unchanged to the
     * deploy service when asking which applications allow custom publishing. No default is given,
     * so a missing property fails placeholder resolution when the bean is created.
     */
    @Value("${singleModelPublishEnv}")
    private String singleModelPublishEnv;


    //是否属于管理员。
    @Override
    public Boolean isManager(){
        // The check is an exact, case-sensitive equals between the current user's name and the
        // name field of each ManageBackgroundUser document, and all of those documents are loaded
        // on every call. Each tenant-scoped page or total method calls this once. A
        // caller-supplied tenantName can replace the token's tenant only when this returns true.
        UserPO user = UserHelper.getCurrentUser();
        List<ManageBackgroundUser> manageBackgroundUserList = mongoPrimaryRepositoryDecorator.findAll(ManageBackgroundUser.class);
        List<String> nameList = manageBackgroundUserList.stream().map(ManageBackgroundUser::getName).collect(Collectors.toList());
        if (nameList.contains(user.getName())){
            // 管理员
            return true;
        }else {
            return false;
        }
    }

    /**
     * 分页查询应用数据列表
     *
     * @param pageNum  页码
     * @param pageSize 每页大小
     * @param name     应用名称，用于模糊搜索
     * @return 应用数据列表
     */
    @Override
    public List<ApplicationVo> queryApplicationDataListByPage(long pageNum, long pageSize, String name) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        // 通过租户服务根据token获取租户ID
        String tenantId = tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query = new Query();
        // Applications that are deleting or whose deletion failed are excluded. $nin also matches
        // documents that lack deleteStatus, so applications never marked for deletion are kept.
        List<String> deleteStatusList = Arrays.asList(DELETING, DELETE_FAILED);
        // 构建查询条件，包括租户ID、应用状态和应用名称（如果提供）
        Criteria criteria = Criteria.where("tenantId").in(tenantId)
                .and("abandon").is(0)
                .and("deleteStatus").nin(deleteStatusList);
        if (StringUtils.isNotEmpty(name)) {
            // Pattern.quote escapes the search text, and the surrounding .* with option i turn it
            // into a case-insensitive contains match. For example, "a.b" matches "XA.BY" but not
            // "axb", because the dot is literal. A null or empty name adds no condition at all.
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        // pageNum is one-based, because the page request below uses pageNum - 1. So pageNum 1
        // reads the first pageSize documents, newest createDate first. pageNum 0 gives index -1,
        // which PageRequest rejects with IllegalArgumentException, and a pageSize below 1 is
        // rejected the same way.
        query.addCriteria(criteria);

        // 创建分页对象
        Pageable pageable = PageRequest.of((int) pageNum - 1, (int) pageSize, Sort.by(Sort.Direction.DESC, "createDate"));
        // 将分页信息添加到查询中
        query.with(pageable);

        // 执行查询并获取应用列表
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        // Only the current page is enriched. queryApplicationData runs several queries per
        // application, so the page size bounds that work.
        return queryApplicationData(applicationList);
    }

    /**
     * 查询应用数据列表的总记录数
     *
     * @param name 应用名称，用于模糊搜索
     * @return 总记录数
     */
    @Override
    public Long queryApplicationDataListTotal(String name) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        // 通过租户服务根据token获取租户ID
        String tenantId = tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query = new Query();
        // Uses the same tenant, abandon, deleteStatus and name filter as
        // queryApplicationDataListByPage but without paging, so the count equals the number of
        // rows that listing can page through.
        List<String> deleteStatusList = Arrays.asList(DELETING, DELETE_FAILED);
        // 构建查询条件，包括租户ID、应用状态和应用名称（如果提供）
        Criteria criteria = Criteria.where("tenantId").in(tenantId)
                .and("abandon").is(0)
                .and("deleteStatus").nin(deleteStatusList);
        if (StringUtils.isNotEmpty(name)) {
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query.addCriteria(criteria);

        // 执行计数查询并获取总记录数
        long count = mongoTemplate.count(query, Application.class);

        return count;
    }

    /**
     * 查询所有租户的应用数据列表
     *
     * @param pageNum  页码
     * @param pageSize 每页大小
     * @param name     应用名称，用于模糊搜索
     * @return 应用数据列表
     */
    @Override
    public List<ApplicationVo> allTenantApplicationDataListByPage(long pageNum, long pageSize, String name) {
        // All-tenant variant with neither a tenantId nor an abandon condition. Abandoned
        // applications are therefore listed too, as long as they are not in a deletion state.
        Query query = new Query();
        // Both conditions are on deleteStatus, so they are combined in an $and. Spring Data's
        // Criteria rejects chaining and() twice on the same key.
        Criteria criteria = new Criteria().andOperator(Criteria.where("deleteStatus").ne(DELETING), Criteria.where("deleteStatus").ne(DELETE_FAILED));
        if (StringUtils.isNotEmpty(name)) {
            // The name condition sits beside the $and on the same top-level Criteria. A document
            // must therefore pass both deletion checks and the contains match.
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query.addCriteria(criteria);
        // 创建分页对象
        Pageable pageable = PageRequest.of((int) pageNum - 1, (int) pageSize, Sort.by(Sort.Direction.DESC, "createDate"));
        // 将分页信息添加到查询中
        query.with(pageable);
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        // The same enrichment as the tenant listing is applied to the page, whichever tenant each
        // application belongs to.
        return queryApplicationData(applicationList);
    }

    /**
     * 查询所有租户的应用数据列表总记录数
     *
     * @param name 应用名称，用于模糊搜索
     * @return 总记录数
     */
    @Override
    public Long allTenantApplicationDataListTotal(String name) {
        Query query = new Query();
        Criteria criteria = new Criteria().andOperator(Criteria.where("deleteStatus").ne(DELETING), Criteria.where("deleteStatus").ne(DELETE_FAILED));
        if (StringUtils.isNotEmpty(name)) {
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query.addCriteria(criteria);
        // This total loads every matching application and returns the list size rather than
        // running a count query, so its cost grows with the number of applications across all
        // tenants. Its filter is the same as allTenantApplicationDataListByPage, so the total and
        // the listing agree.
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        return (long) applicationList.size();
    }

    /**
     * 查询应用中各种元素的数量统计
     *
     * @return 数量统计结果
     */
    @Override
    public ApplicationNumVo queryApplicationDataNum() {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        // 通过租户服务根据token获取租户ID
        String tenantId = tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query = new Query();
        // 构建查询条件，包括租户ID和应用状态
        Criteria criteria = Criteria.where("tenantId").in(tenantId)
                .and("abandon").is(0);
        // Only the tenant and abandon = 0 are checked here. Applications in a deletion state still
        // contribute their codes to the element counts.
        query.addCriteria(criteria);

        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        // The code list is empty when the tenant has no non-abandoned applications. The in()
        // conditions downstream then match nothing, and the counts stay at the VO's starting
        // values.
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());

        // 将查询结果转换为统计结果
        return getApplicationNumVo(codeList);
    }

    /**
     * 查询所有租户应用中各种元素的数量统计
     *
     * @return 数量统计结果
     */
    @Override
    public ApplicationNumVo allTenantApplicationDataNum() {
        // 创建MongoDB查询对象
        Query query = new Query();
        // 构建查询条件，包括应用状态
        Criteria criteria = Criteria.where("abandon").is(0);
        // All-tenant counts cover every non-abandoned application of any tenant, and the deletion
        // state is not checked.
        query.addCriteria(criteria);

        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());

        // 将查询结果转换为统计结果
        return getApplicationNumVo(codeList);
    }

    /**
     * 查询应用类型数量
     *
     * @return 各类型应用数量
     */
    @Override
    public ApplicationNumByTypeVo queryApplicationNumByType() {
        String token = UserHelper.getCurrentIamToken();
        // 通过租户服务根据token获取租户ID
        String tenantId = tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query = new Query();
        // Type counts use the same tenant, abandon and deleteStatus filter as the application
        // listing. So with no name filter, the per-type figures add up to at most the listing
        // total, because untyped and unlisted types are not counted.
        List<String> deleteStatusList = Arrays.asList(DELETING, DELETE_FAILED);
        // 构建查询条件，包括租户ID和应用状态
        Criteria criteria = Criteria.where("tenantId").in(tenantId)
                .and("abandon").is(0)
                .and("deleteStatus").nin(deleteStatusList);
        query.addCriteria(criteria);

        // 执行查询并获取应用列表
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query, Application.class);

        // 将查询结果转换为统计结果
        return getApplicationNumByTypeVo(applicationList);
    }

    /**
     * 查询所有租户应用类型数量
     *
     * @return 各类型应用数量
     */
    @Override
    public ApplicationNumByTypeVo allTenantApplicationNumByType() {
        Query query = new Query();
        // Same filter as queryApplicationNumByType but across every tenant.
        List<String> deleteStatusList = Arrays.asList(DELETING, DELETE_FAILED);
        Criteria criteria = Criteria.where("abandon").is(0)
                .and("deleteStatus").nin(deleteStatusList);
        query.addCriteria(criteria);

        // 执行查询并获取应用列表
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        return getApplicationNumByTypeVo(applicationList);
    }

    /**
     * 查询Dash数据
     *
     * @param token 调用者身份凭证
     * @return 数据卡片2统计结果
     */
    @Override
    public QueryDataCard2Vo queryDataCard2(String token) {
        // The tenant comes from the token argument, not from the current user. Every non-abandoned
        // application of that tenant contributes its code, whatever its deletion state.
        String currentTenantId = tenantService.getTenantByToken(token);
        Query query = new Query();
        Criteria criteria = Criteria.where("tenantId").in(currentTenantId).and("abandon").is(0);
        query.addCriteria(criteria);
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        return getDataCard2(codeList);
    }

    /**
     * 查询所有租户Dash数据
     *
     * @return 数据卡片2统计结果
     */
    @Override
    public QueryDataCard2Vo allTenantDataCard2() {
        // All-tenant version: every non-abandoned application's code feeds the report and
        // choreography counts.
        Query query = new Query();
        Criteria criteria = Criteria.where("abandon").is(0);
        query.addCriteria(criteria);
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        return getDataCard2(codeList);
    }

    /**
     * 查询数据卡片统计
     *
     * @param token 调用者身份凭证
     * @return 数据卡片统计结果
     */
    @Override
    public BackGroundDataCardVo queryDataCard(String token) {
       // 根据token获取租户ID
        String tenantId = tenantService.getTenantByToken(token);
       // 创建MongoDB查询对象
        Query query = new Query();
       // 查询满足条件的数据
        Criteria criteria = Criteria.where("tenantId").in(tenantId).and("abandon").is(0);
        query.addCriteria(criteria);
        // getinCodeListNumbers fills the application, model and work figures. The subscriber total
        // is then set from the deploy service's tenant user total. That call uses the thread's IAM
        // token from CurThreadInfoUtils, not the token argument, and passes the fixed arguments
        // 1000 and 1.
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query, Application.class);
       // 获取数据卡片统计信息
        BackGroundDataCardVo backGroundDataCardVo = getinCodeListNumbers(applicationPOS);
       // 获取租户用户信息
        TenantUserResult tenantUserResult = deployServiceApiHelper.allUserInTenant(tenantId, CurThreadInfoUtils.getIamToken(),1000,1);
       // 设置用户总数
        backGroundDataCardVo.setSubscriberTotal((long) tenantUserResult.getTotal());

        return backGroundDataCardVo;
    }

    /**
     * 查询数据驱动线图数据
     *
     * @param start 开始时间
     * @param end 结束时间
     * @return 数据驱动线图数据
     */
    @Override
    public DataDrivenLineVo queryDateDrivenLine(LocalDate start, LocalDate end) {
        // The tenant comes from the current user's IAM token, and the deletion state is not
        // checked here. getDataDrivenLineVo re-queries by code and drops deleting applications
        // itself.
        String token = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(token);
        Query query = new Query();
        Criteria criteria = Criteria.where("tenantId").in(tenantId).and("abandon").is(0);
        query.addCriteria(criteria);
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        return getDataDrivenLineVo(start, end, applicationPOS);

    }

    /**
     * 查询所有数据卡片统计
     *
     * @return 数据卡片统计结果
     */
    @Override
    public BackGroundDataCardVo queryAllDataCard() {
        // Today is the interval from local midnight to the next local midnight in the JVM default
        // zone. It is used only for the MySQL registration count below; getinCodeListNumbers works
        // out the same bounds on its own.
        LocalDate today = LocalDate.now();
        Date startOfDay = Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date endOfDay = Date.from(today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        Query query = new Query();
        Criteria criteria = Criteria.where("abandon").is(0);
        query.addCriteria(criteria);
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        BackGroundDataCardVo backGroundDataCardVo = getinCodeListNumbers(applicationPOS);

        //查询全部用户数量和当日用户注册量
        long state = userMapper.selectCount(new QueryWrapper<UserPO>().eq("state", 2));
        // The subscriber total counts MySQL users whose state column is 2, across all tenants. It
        // replaces nothing set earlier, because getinCodeListNumbers leaves subscribers alone.
        backGroundDataCardVo.setSubscriberTotal(state);
        // SQL between is inclusive at both ends, so the bound at the next midnight falls inside
        // today's count.
        long userToday = userMapper.selectCount(new QueryWrapper<UserPO>().between("create_time", startOfDay, endOfDay));
        backGroundDataCardVo.setSubscriberToday(userToday);
        return backGroundDataCardVo;
    }

    /**
     * 查询所有数据驱动线图
     *
     * @return 数据驱动线图数据，token为空时返回null
     */
    @Override
    public DataDrivenLineVo AllDateDrivenLine(LocalDate start, LocalDate end) {
        String token = UserHelper.getCurrentIamToken();
        // An empty token ends the call with null before any query is run. Otherwise the chart
        // covers every non-abandoned application of every tenant.
        if (token.isEmpty()){
            return null;
        }
        Query query = new Query();
        Criteria criteria = Criteria.where("abandon").is(0);
        query.addCriteria(criteria);
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        return getDataDrivenLineVo(start, end, applicationPOS);
    }


    /**
     * 分页查询应用列表
     * @param pageNum 当前页码
     * @param pageSize 每页显示条数
     * @param name 应用名称
     * @param tenantName 租户名称
     * @return 应用列表
     */
    @Override
    public List<ApplicationTableDataVo> queryApplicationByPage(long pageNum, long pageSize, String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        // When the caller is a manager and passes a non-empty tenantName, that value is used as
        // the tenant id in the queries below. For anyone else, or with an empty tenantName, the
        // tenant comes from the token. getTenantByToken is called only when the override does not
        // apply.
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        Query query1 = new Query();
        Criteria criteria1 = Criteria.where("tenantId").in(tenantId)
                .and("abandon").is(0);
        query1.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query1, Application.class);
        // These codes cover all of the tenant's non-abandoned applications. They are used both for
        // the publish-flag lookup and as the filter of the paged query.
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());

        // 查询这些专案是否可以公用推送单模
        JSONObject allowCustomPublishApplication = deployServiceApiHelper.queryAllowCustomPublishApplication(codeList,singleModelPublishEnv,token);

        // The publish flags are fetched once for every tenant application, before paging, and come
        // back keyed by application code. The paged query then keeps codes from that set, drops
        // deletion states and applies the name filter.
        Query query2 = new Query();
        Criteria criteria = Criteria.where("code").in(codeList).andOperator(Criteria.where("deleteStatus").ne(DELETING).andOperator(Criteria.where("deleteStatus").ne(DELETE_FAILED)));
        if (StringUtils.isNotEmpty(name)) {
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query2.addCriteria(criteria);
        // 创建分页对象
        Pageable pageable = PageRequest.of((int) pageNum - 1, (int) pageSize, Sort.by(Sort.Direction.DESC, "createDate"));
        // 将分页信息添加到查询中
        query2.with(pageable);
        // 执行查询并获取应用列表
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query2, Application.class);
        List<ApplicationTableDataVo> applicationTableDataVoArrayList = new ArrayList<>();
        for (Application application :applicationList){
            ApplicationTableDataVo applicationTableDataVo = new ApplicationTableDataVo();
            
            // getBoolean gives null when the deploy service returned no entry for this code, so
            // published may be null rather than false.
            applicationTableDataVo.setPublished(allowCustomPublishApplication.getBoolean(application.getCode()));
            
            applicationTableDataVo.setName(application.getName());
            applicationTableDataVo.setDescription(application.getDescription());
            // appType becomes a label through getApplicationAppType. Null gives "--", and an
            // unlisted number is shown as its digits.
            applicationTableDataVo.setAppType(getApplicationAppType(application.getAppType()));
            applicationTableDataVo.setApplication(application.getCode());
            // The creation date is shown as yyyy-MM-dd in the JVM default zone, and null stays
            // null.
            applicationTableDataVo.setCreateDate(formattedDate(application.getCreateDate()));
            // The cast requires createBy to hold a String or null. Any other stored type throws
            // ClassCastException here.
            applicationTableDataVo.setCreateBy((String) application.getCreateBy());
            applicationTableDataVoArrayList.add(applicationTableDataVo);
        }
        return applicationTableDataVoArrayList;
    }

    /**
     * 分页查询应用总数
     * @param name 应用名称
     * @param tenantName 租户名称
     * @return 应用总数
     */
    @Override
    public Long queryApplicationTotal(String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        // Uses the same tenant choice as queryApplicationByPage. The count filters applications
        // directly by tenantId, abandon, deleteStatus and name, whereas the listing filters by the
        // codes of the tenant's applications.
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query = new Query();
        List<String> deleteStatusList = Arrays.asList(DELETING, DELETE_FAILED);
        // 构建查询条件，包括租户ID、应用状态和应用名称（如果提供）
        Criteria criteria = Criteria.where("tenantId").in(tenantId)
                .and("abandon").is(0)
                .and("deleteStatus").nin(deleteStatusList);
        if (StringUtils.isNotEmpty(name)) {
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query.addCriteria(criteria);

        // 执行计数查询并获取总记录数
        long count = mongoTemplate.count(query, Application.class);

        return count;
    }


    /**
     * 分页查询模型列表
     * @param pageNum 当前页码
     * @param pageSize 每页显示条数
     * @param name 模型名称
     * @param tenantName 租户名称
     * @return 模型列表
     */
    @Override
    public List<ModelTableDataVo> queryModelByPage(long pageNum, long pageSize, String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        // Models are filtered by their own tenantId, abandon and deleteStatus fields, not through
        // the tenant's application codes.
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query = new Query();
        List<String> deleteStatusList = Arrays.asList(DELETING, DELETE_FAILED);

        Criteria criteria = Criteria.where("tenantId").in(tenantId)
                .and("abandon").is(0)
                .and("deleteStatus").nin(deleteStatusList);
        if (StringUtils.isNotEmpty(name)) {
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query.addCriteria(criteria);

        // 创建分页对象
        Pageable pageable = PageRequest.of((int) pageNum - 1, (int) pageSize, Sort.by(Sort.Direction.DESC, "createDate"));
        // 将分页信息添加到查询中
        query.with(pageable);
        // 执行查询并获取模型列表
        List<PageDesignModel> pageDesignModelList = mongoPrimaryRepositoryDecorator.find(query, PageDesignModel.class);
        // Only the application codes of the models on this page are looked up, so the name lookup
        // stays as small as the page.
        List<String> applicationCodeList = pageDesignModelList.stream().map(PageDesignModel::getApplication).collect(Collectors.toList());
        Query query21 = new Query();
        // Applications in a deletion state are left out of the lookup, so their models keep the
        // raw code in the table.
        Criteria criteria2 = Criteria.where("code").in(applicationCodeList).andOperator(Criteria.where("deleteStatus").ne(DELETING).andOperator(Criteria.where("deleteStatus").ne(DELETE_FAILED)));
        query21.addCriteria(criteria2);
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query21, Application.class);
        // When codes repeat, the merge function keeps the first name found. This avoids the
        // IllegalStateException that Collectors.toMap throws for a repeated key.
        Map<String, String> codeNameMap = applicationList.stream()
                .collect(Collectors.toMap(Application::getCode, Application::getName, (existingValue, newValue) -> existingValue));
        pageDesignModelList.forEach(pageDesignModel -> {
            String code = pageDesignModel.getApplication();
            String applicationName = codeNameMap.get(code);
            // With no matching name, the model keeps its code, so the application column shows the
            // code instead. The entity is changed only in memory; nothing is written back here.
            if (applicationName!= null) {
                pageDesignModel.setApplication(applicationName);
            }
        });
        List<ModelTableDataVo> modelTableDataVoList = new ArrayList<>();
        for (PageDesignModel pageDesignModel: pageDesignModelList){
            ModelTableDataVo modelTableDataVo = new ModelTableDataVo();
            modelTableDataVo.setName(pageDesignModel.getName());
            // subTableCounts is copied as stored, with no conversion.
            modelTableDataVo.setSubTableCounts(pageDesignModel.getSubTableCounts());
            modelTableDataVo.setApplication(pageDesignModel.getApplication());
            // modelType becomes a label through getModelType. Unknown types pass through, and null
            // or empty gives "--".
            modelTableDataVo.setModelType(getModelType(pageDesignModel.getModelType()));
            modelTableDataVo.setCreateDate(formattedDate(pageDesignModel.getCreateDate()));
            modelTableDataVo.setCreateBy((String) pageDesignModel.getCreateBy());
            modelTableDataVoList.add(modelTableDataVo);
        }
        return modelTableDataVoList;
    }

    /**
     * 分页查询模型总数
     * @param name 模型名称
     * @param tenantName 租户名称
     * @return 模型总数
     */
    @Override
    public Long queryModelTotal(String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query1 = new Query();
        // Applications are chosen by tenant and abandon only, so applications in a deletion state
        // still supply codes to the count.
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        query1.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query1, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());

        Query query2 = new Query();
        // The total selects models by the owning application's code plus the name filter.
        // queryModelByPage instead selects by the model's own tenantId, abandon and deleteStatus.
        Criteria criteria = Criteria.where("application").in(codeList);
        if (StringUtils.isNotEmpty(name)) {
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query2.addCriteria(criteria);
        long modelTotal = mongoTemplate.count(query2, PageDesignModel.class);
        return modelTotal;

    }

    /**
     * 分页查询工作列表
     * @param pageNum 当前页码
     * @param pageSize 每页显示条数
     * @param name 工作名称
     * @param tenantName 租户名称
     * @return 工作列表
     */
    @Override
    public List<WorkTableDataVo> queryWorkByPage(long pageNum, long pageSize, String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query1 = new Query();
        // Same tenant choice as the other tables. Applications are picked by abandon and tenant
        // only, so works of deleting applications are still listed.
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        query1.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query1, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        Query query2 = new Query();
        // Works are Neo4jActivity documents whose nameSpace holds a tenant application code and
        // whose pattern is DATA_ENTRY.
        Criteria criteria = Criteria.where("nameSpace").in(codeList).and("pattern").is("DATA_ENTRY");
        if (StringUtils.isNotEmpty(name)){
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query2.addCriteria(criteria);
        // 创建分页对象
        Pageable pageable = PageRequest.of((int) pageNum - 1, (int) pageSize, Sort.by(Sort.Direction.DESC, "createDate"));
        // 将分页信息添加到查询中
        query2.with(pageable);
        // 执行查询并获取工作列表
        List<Neo4jActivity> neo4jActivityList = mongoPrimaryRepositoryDecorator.find(query2, Neo4jActivity.class);
        // The nameSpace values of the paged works are resolved to names in one query, excluding
        // deleting applications.
        List<String> applicationCodeList = neo4jActivityList.stream().map(Neo4jActivity::getNameSpace).collect(Collectors.toList());
        Query query21 = new Query();
        Criteria criteria2 = Criteria.where("code").in(applicationCodeList).andOperator(Criteria.where("deleteStatus").ne(DELETING).andOperator(Criteria.where("deleteStatus").ne(DELETE_FAILED)));
        query21.addCriteria(criteria2);
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query21, Application.class);
        Map<String, String> codeNameMap = applicationList.stream()
                .collect(Collectors.toMap(Application::getCode, Application::getName, (existingValue, newValue) -> existingValue));
        neo4jActivityList.forEach(neo4jActivity -> {
            String code = neo4jActivity.getNameSpace();
            String applicationName = codeNameMap.get(code);
            if (applicationName!= null) {
                // nameSpace is overwritten in memory with the application name, and the table
                // reads it back as the application. Without a match, the code stays.
                neo4jActivity.setNameSpace(applicationName);
            }
        });
        List<WorkTableDataVo> workTableDataVoArrayList = new ArrayList<>();
        for (Neo4jActivity neo4jActivity: neo4jActivityList){
            WorkTableDataVo workTableDataVo = new WorkTableDataVo();
            workTableDataVo.setName(neo4jActivity.getName());
            // category becomes a label through getWorkType, so the plain and TREEDATA- variants
            // share a label.
            workTableDataVo.setCategory(getWorkType(neo4jActivity.getCategory()));
            workTableDataVo.setApplication(neo4jActivity.getNameSpace());
            workTableDataVo.setCreateDate(formattedDate(neo4jActivity.getCreateDate()));
            workTableDataVo.setCreateBy((String) neo4jActivity.getCreateBy());
            workTableDataVoArrayList.add(workTableDataVo);
        }
        return workTableDataVoArrayList;
    }

    /**
     * 分页查询工作总数
     * @param name 工作名称
     * @param tenantName 租户名称
     * @return 工作总数
     */
    @Override
    public Long queryWorkTotal(String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query1 = new Query();
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        query1.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query1, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        Query query2 = new Query();
        // The total applies the same nameSpace, pattern and name conditions as queryWorkByPage,
        // without paging.
        Criteria criteria = Criteria.where("nameSpace").in(codeList).and("pattern").is("DATA_ENTRY");
        if (StringUtils.isNotEmpty(name)){
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query2.addCriteria(criteria);
        long workTotal = mongoTemplate.count(query2, Neo4jActivity.class);
        return workTotal;
    }

    /**
     * 分页查询动作列表
     * @param pageNum 当前页码
     * @param pageSize 每页显示条数
     * @param actionId 动作ID
     * @param tenantName 租户名称
     * @return 动作列表
     */
    @Override
    public List<ActionTableDataVo> queryActionByPage(long pageNum, long pageSize, String actionId, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query1 = new Query();
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        query1.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query1, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        // 创建MongoDB查询对象
        Query query2 = new Query();
        // Actions are ActionMetaData documents whose application field is one of the tenant's
        // non-abandoned application codes.
        Criteria criteria = Criteria.where("application").in(codeList);
        if (StringUtils.isNotEmpty(actionId)){
            // The search text matches actionId rather than a display name, using the same
            // case-insensitive contains rule.
            criteria = criteria.and("actionId").regex(".*" + Pattern.quote(actionId) + ".*", "i");
        }
        query2.addCriteria(criteria);
        // 创建分页对象
        Pageable pageable = PageRequest.of((int) pageNum - 1, (int) pageSize, Sort.by(Sort.Direction.DESC, "createDate"));
        // 将分页信息添加到查询中
        query2.with(pageable);
        // 执行查询并获取动作列表
        List<ActionMetaData> actionMetaDataList = mongoPrimaryRepositoryDecorator.find(query2, ActionMetaData.class);
        List<String> applicationCodeList = actionMetaDataList.stream().map(ActionMetaData::getApplication).collect(Collectors.toList());
        Query query21 = new Query();
        Criteria criteria2 = Criteria.where("code").in(applicationCodeList).andOperator(Criteria.where("deleteStatus").ne(DELETING).andOperator(Criteria.where("deleteStatus").ne(DELETE_FAILED)));
        query21.addCriteria(criteria2);
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query21, Application.class);
        Map<String, String> codeNameMap = applicationList.stream()
                .collect(Collectors.toMap(Application::getCode, Application::getName, (existingValue, newValue) -> existingValue));
        actionMetaDataList.forEach(actionMetaData -> {
            String code = actionMetaData.getApplication();
            String applicationName = codeNameMap.get(code);
            if (applicationName!= null) {
                actionMetaData.setApplication(applicationName);
            }
        });
        List<ActionTableDataVo> actionTableDataVoList = new ArrayList<>();
        for (ActionMetaData actionMetaData: actionMetaDataList){
            ActionTableDataVo actionTableDataVo = new ActionTableDataVo();
            actionTableDataVo.setActionId(actionMetaData.getActionId());
            actionTableDataVo.setApplication(actionMetaData.getApplication());
            // 检查 version 是否为空或 null
            actionTableDataVo.setVersion((actionMetaData.getVersion() == null || actionMetaData.getVersion().isEmpty()) ? "--" : actionMetaData.getVersion());
            actionTableDataVo.setCreateBy((String) actionMetaData.getCreateBy());
            actionTableDataVo.setCreateDate(formattedDate(actionMetaData.getCreateDate()));
            actionTableDataVoList.add(actionTableDataVo);
        }
        return actionTableDataVoList;
    }
    /**
     * 分页查询动作总数
     * @param name 动作ID
     * @param tenantName 租户名称
     * @return 动作总数
     */
    @Override
    public Long queryActionTotal(String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query1 = new Query();
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        query1.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query1, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        Query query2 = new Query();
        Criteria criteria = Criteria.where("application").in(codeList);
        if (StringUtils.isNotEmpty(name)){
            // The parameter called name is matched against actionId, so this total pairs with
            // queryActionByPage's actionId search.
            criteria = criteria.and("actionId").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query2.addCriteria(criteria);
        long actiontotal = mongoTemplate.count(query2, ActionMetaData.class);
        return actiontotal;
    }

    /**
     * 分页查询侦测列表
     * @param pageNum 当前页码
     * @param pageSize 每页显示条数
     * @param name 侦测名称
     * @param tenantName 租户名称
     * @return 侦测列表
     */
    @Override
    public List<DetectionTableDataVo> queryDetectionByPage(long pageNum, long pageSize, String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query1 = new Query();
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        query1.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query1, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        // 创建MongoDB查询对象
        Query query2 = new Query();
        Criteria criteria = Criteria.where("application").in(codeList);
        if (StringUtils.isNotEmpty(name)){
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query2.addCriteria(criteria);
        // 创建分页对象
        Pageable pageable = PageRequest.of((int) pageNum - 1, (int) pageSize, Sort.by(Sort.Direction.DESC, "createDate"));
        // 将分页信息添加到查询中
        query2.with(pageable);
        // 执行查询并获取侦测列表
        List<MonitorRule> monitorRules = mongoTemplate.find(query2, MonitorRule.class);
        // Monitor rules are read through mongoTemplate, and their application codes are then
        // resolved to names, as in the other tables.
        List<String> applicationCodeList = monitorRules.stream().map(MonitorRule::getApplication).collect(Collectors.toList());
        Query query21 = new Query();
        Criteria criteria2 = Criteria.where("code").in(applicationCodeList).andOperator(Criteria.where("deleteStatus").ne(DELETING).andOperator(Criteria.where("deleteStatus").ne(DELETE_FAILED)));
        query21.addCriteria(criteria2);
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query21, Application.class);
        Map<String, String> codeNameMap = applicationList.stream()
                .collect(Collectors.toMap(Application::getCode, Application::getName, (existingValue, newValue) -> existingValue));
        monitorRules.forEach(monitorRule -> {
            String code = monitorRule.getApplication();
            String applicationName = codeNameMap.get(code);
            if (applicationName!= null) {
                monitorRule.setApplication(applicationName);
            }
        });
        List<DetectionTableDataVo> detectionTableDataVoList = new ArrayList<>();
        for (MonitorRule monitorRule: monitorRules){
            DetectionTableDataVo detectionTableDataVo = new DetectionTableDataVo();
            detectionTableDataVo.setName(monitorRule.getName());
            detectionTableDataVo.setApplication(monitorRule.getApplication());
            detectionTableDataVo.setCreateDate(formattedDate(monitorRule.getCreateDate()));
            // category becomes a label through convertCategory. Null or empty gives "--", and an
            // unknown value is shown as stored.
            detectionTableDataVo.setCategory(convertCategory(monitorRule.getCategory()));
            detectionTableDataVo.setCreateBy((String) monitorRule.getCreateBy());
            detectionTableDataVoList.add(detectionTableDataVo);
        }
        return detectionTableDataVoList;
    }

    /**
     * 分页查询侦测总数
     * @param name 侦测名称
     * @param tenantName 租户名称
     * @return 侦测总数
     */
    @Override
    public Long queryDetectionTotal(String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query query1 = new Query();
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        query1.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(query1, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        Criteria criteria = Criteria.where("application").in(codeList);
        if (StringUtils.isNotEmpty(name)){
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        Query query2 = new Query();
        query2.addCriteria(criteria);
        // Detections are counted by application code and name, without paging.
        long detectiontotal = mongoTemplate.count(query2, MonitorRule.class);
        return detectiontotal;
    }


    /**
     * 分页查询模型及其数据视图（方案）信息
     *
     * @param pageNum    页码
     * @param pageSize   每页大小
     * @param name       模型名称，用于模糊搜索
     * @param tenantName 租户名称，用于指定查询的租户
     *  @return 模型及其数据视图信息列表
     */
    @Override
    public List<SchemeViewTableDataVo> querySchemeByPage(long pageNum, long pageSize, String name,String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query queryA = new Query();
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        queryA.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryA, Application.class);
        // These codes come from the tenant's non-abandoned applications, deletion state not
        // checked, and they select the models listed on this page.
        List<String> codeApplicationList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        // 创建MongoDB查询对象
        Criteria criteria = Criteria.where("application").in(codeApplicationList);;
        if (StringUtils.isNotEmpty(name)){
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        // The name filter applies to the model name; data view names are not searched.
        Query query1 = new Query();
        // 添加查询条件
        query1.addCriteria(criteria);
        // 创建分页对象
        Pageable pageable = PageRequest.of((int) pageNum - 1, (int) pageSize, Sort.by(Sort.Direction.DESC, "createDate"));
        // 将分页信息添加到查询中
        query1.with(pageable);
        // 执行查询并获取模型列表
        List<PageDesignModel> pageDesignModels = mongoTemplate.find(query1, PageDesignModel.class);
        // 提取模型编码列表
        List<String> codeModeList = pageDesignModels.stream().map(PageDesignModel::getCode).collect(Collectors.toList());

        List<SchemeViewTableDataVo> schemeViewTableDataVos = new ArrayList<>();
        // 提取应用程序列表

        List<String> applicationCode = pageDesignModels.stream().map(PageDesignModel::getApplication).collect(Collectors.toList());

        // 构建应用查询条件
        Query query11 = new Query(Criteria.where("code").in(applicationCode).andOperator(Criteria.where("deleteStatus").ne(DELETING).andOperator(Criteria.where("deleteStatus").ne(DELETE_FAILED))));
        // 执行查询并获取应用列表
        List<Application> applications = mongoTemplate.find(query11, Application.class);
        // 构建应用编码到名称的映射
        Map<String, String> applicationCodeToNameMap = applications.stream()
                .collect(Collectors.toMap(Application::getCode, Application::getName, (existingValue, newValue) -> existingValue));

        // Data views for all models on the page are fetched in one query and grouped by modelId,
        // which holds the model code. A model with no views gets an empty list and a count of 0.
        Query query21 = new Query(Criteria.where("modelId").in(codeModeList));
        // 执行查询并获取数据视图列表
        List<DataView> dataViews = mongoTemplate.find(query21, DataView.class);
        // 将 dataViews 按照 modelId 分组
        Map<String, List<DataView>> dataViewMap = dataViews.stream()
                .collect(Collectors.groupingBy(DataView::getModelId));
        // 遍历 pageDesignModels 并处理数据
        for (PageDesignModel pageDesignModel : pageDesignModels) {
            // Unlike the other tables, there is no fallback here. A model whose application is
            // deleting or missing gets a null application name.
            SchemeViewTableDataVo schemeViewTableDataVo = new SchemeViewTableDataVo();
            // 设置模型名称
            schemeViewTableDataVo.setModelName(pageDesignModel.getName());
            // 设置应用名称
            schemeViewTableDataVo.setApplicationName(applicationCodeToNameMap.get(pageDesignModel.getApplication()));
            // 获取与当前 pageDesignModel 匹配的  dataViews
            List<DataView> dataViewList = dataViewMap.getOrDefault(pageDesignModel.getCode(), new ArrayList<>());
            // 处理匹配的  dataViews
            List<SchemeViewTableData2Vo> schemeViewTableData2VoList = dataViewList.stream().map(dataView -> {
                SchemeViewTableData2Vo data2Vo = new SchemeViewTableData2Vo();
                data2Vo.setName(dataView.getName());
                // 转换视图类型和自动生成标志
                data2Vo.setViewType(convertViewType(dataView.getViewType()));
                data2Vo.setAutoGenerateFlag(AutoGenerateFlag(dataView.getAutoGenerateFlag()));
                // String.valueOf turns a missing creator into the text "null", whereas the casts
                // in the other tables keep it as null.
                data2Vo.setCreateBy(String.valueOf(dataView.getCreateBy()));
                data2Vo.setCreateDate(formattedDate(dataView.getCreateDate()));
                return data2Vo;
            }).collect(Collectors.toList());
            // 设置数据视图列表
            schemeViewTableDataVo.setSchemeViewTableData2VoList(schemeViewTableData2VoList);
            // 设置计数
            schemeViewTableDataVo.setCount(schemeViewTableData2VoList.size());
            // 添加到返回列表
            schemeViewTableDataVos.add(schemeViewTableDataVo);
        }

        // One row per model on the page, each carrying its views and the number of views.
        return schemeViewTableDataVos;
    }


    /**
     * 查询模型总数
     * @param name       模型名称，用于模糊搜索
     * @param tenantName 租户名称，用于指定查询的租户
     * @return 模型总数
     */
    @Override
    public Long querySchemeTotal(String name,String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query queryA = new Query();
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        queryA.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryA, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());

        // 创建MongoDB查询对象
        Criteria criteria = Criteria.where("application").in(codeList);;
        if (StringUtils.isNotEmpty(name)){
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        // The scheme total counts models, which are the rows of querySchemeByPage, not the data
        // views inside them.
        Query query1 = new Query();
        // 添加查询条件
        query1.addCriteria(criteria);
        // 执行计数查询并获取模型总数
        long Schemetotal = mongoTemplate.count(query1, PageDesignModel.class);
        return Schemetotal;
    }

    /**
     * 分页查询用户信息
     *
     * @param pageNum    页码
     * @param pageSize   每页大小
     * @param name       用户名，用于模糊搜索
     * @param tenantName 租户名称，用于指定查询的租户
     * @return 用户信息列表
     */
    @Override
    public List<UserVo> queryUserByPage(long pageNum, long pageSize, String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        // Users come from the deploy service for the chosen tenant in a single call with the fixed
        // arguments 1000 and 1, using the thread's IAM token from CurThreadInfoUtils. The list is
        // mapped in the order it is returned.
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建 UserVo 列表
        List<UserVo> userVoList = new ArrayList<>();
        // 从部署服务中获取租户用户列表
        TenantUserResult tenantUserResult = deployServiceApiHelper.allUserInTenant(tenantId, CurThreadInfoUtils.getIamToken(),1000,1);
        // 从 TenantUserResult 中获取用户列表
        List<Map<String, Object>> userList = tenantUserResult.getUserList();
        // 遍历用户列表，将每个用户的信息映射到 UserVo 对象中
        for (int i = 0; i < userList.size(); i++) {
            UserVo userVo = new UserVo();
            Map<String, Object> stringObjectMap = userList.get(i);
            userVo.setName((String) stringObjectMap.get("name"));
            userVo.setId((String) stringObjectMap.get("id"));
            // The cast requires sid to be a Long or null. A map holding it as an Integer would
            // make this cast throw ClassCastException.
            userVo.setSid((Long) stringObjectMap.get("sid"));
            // The disabled flag becomes a label from its string form. "true" gives 禁用, "false"
            // gives 正常, and anything else or a missing key gives an empty string.
            userVo.setDisabled(UserDisabled(stringObjectMap.get("disabled")));
            userVoList.add(userVo);
        }
        // 返回用户信息列表
        return userVoList;
    }


    /**
     * 分页查询用户信息总数
     * @param name       用户名，用于模糊搜索
     * @param tenantName 租户名称，用于指定查询的租户
     * @return 用户信息总数
     */
    @Override
    public Long queryUserTotal(String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 从部署服务中获取租户用户列表
        TenantUserResult tenantUserResult = deployServiceApiHelper.allUserInTenant(tenantId, CurThreadInfoUtils.getIamToken(),1000,1);
        // The total is the service's reported total for the tenant, taken from the same kind of
        // call that fills the user table.
        return (long) tenantUserResult.getTotal();
    }

    /**
     * 分页查询流程
     * @param pageNum 当前页码
     * @param pageSize 每页显示条数
     * @param name 流程名称
     * @param tenantName 租户名称
     * @return 流程列表
     */
    @Override
    public List<ProcessVo> queryProcessByPage(long pageNum, long pageSize, String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query queryA = new Query();
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        queryA.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryA, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        Query query1 = new Query();
        // 构建查询条件
        Criteria criteria = Criteria.where("application").in(codeList);
        if (StringUtils.isNotEmpty(name)){
            // The search text is matched against processName; processes have no name field in this
            // filter.
            criteria = criteria.and("processName").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query1.addCriteria(criteria);
        // 创建分页对象
        Pageable pageable = PageRequest.of((int) pageNum - 1, (int) pageSize, Sort.by(Sort.Direction.DESC, "createDate"));
        // 将分页信息添加到查询中
        query1.with(pageable);

        // Processes are read through mongoTemplate, and their application codes are resolved to
        // names afterwards.
        List<Process> processes = mongoTemplate.find(query1, Process.class);
        List<String> applicationCodeList = processes.stream().map(Process::getApplication).collect(Collectors.toList());
        Query query21 = new Query();
        Criteria criteria2 = Criteria.where("code").in(applicationCodeList).andOperator(Criteria.where("deleteStatus").ne(DELETING).andOperator(Criteria.where("deleteStatus").ne(DELETE_FAILED)));
        query21.addCriteria(criteria2);
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query21, Application.class);
        Map<String, String> codeNameMap = applicationList.stream()
                .collect(Collectors.toMap(Application::getCode, Application::getName, (existingValue, newValue) -> existingValue));
        processes.forEach(processe -> {
            String code = processe.getApplication();
            String applicationName = codeNameMap.get(code);
            if (applicationName!= null) {
                processe.setApplication(applicationName);
            }
        });

        List<ProcessVo> processVoList = new ArrayList<>();
        // 遍历 processes 并处理数据
        for (Process process : processes) {
            ProcessVo processVo = new ProcessVo();
            // 设置流程相关信息
            processVo.setProcessName(process.getProcessName());
            processVo.setApplicationName(process.getApplication());
            // String.valueOf renders a missing creator as the text "null".
            processVo.setCreateBy(String.valueOf(process.getCreateBy()));
            processVo.setCreateDate(formattedDate(process.getCreateDate()));
            // A null or empty businessName is shown as "--".
            processVo.setBusinessName((process.getBusinessName() == null || process.getBusinessName().isEmpty()) ? "--" : process.getBusinessName());
            // The process type label is derived from triggerType through processType. For example,
            // "monitorRule" gives 定时触发.
            processVo.setProcessType(processType(process.getTriggerType()));
            // 添加到返回列表
            processVoList.add(processVo);
        }
        return processVoList;
    }

    /**
     * 分页查询流程总数
     * @param name 流程名称
     * @param tenantName 租户名称
     * @return 流程总数
     */
    @Override
    public Long queryProcessTotal(String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query queryA = new Query();
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        queryA.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryA, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        // 创建MongoDB查询对象
        Criteria criteria = Criteria.where("application").in(codeList);
        if (StringUtils.isNotEmpty(name)){
            criteria = criteria.and("processName").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        Query query1 = new Query();
        // 添加查询条件
        query1.addCriteria(criteria);
        long processtotal = mongoTemplate.count(query1, Process.class);
        return processtotal;
    }

    /**
     * 分页查询任务
     * @param pageNum 当前页码
     * @param pageSize 每页显示条数
     * @param name 任务名称
     * @param tenantName 租户名称
     * @return 任务列表
     */
    @Override
    public List<TaskTableDataVo> queryTaskByPage(long pageNum, long pageSize, String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);

        // 创建MongoDB查询对象
        Query queryA = new Query();
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        queryA.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryA, Application.class);
        List<String> codeApplicationList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());

        // 构建MongoDB查询条件
        Criteria criteria = Criteria.where("application").in(codeApplicationList);;
        if (StringUtils.isNotEmpty(name)){
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        Query query1 = new Query();
        query1.addCriteria(criteria);

        // 创建分页对象
        Pageable pageable = PageRequest.of((int) pageNum - 1, (int) pageSize, Sort.by(Sort.Direction.DESC, "createDate"));
        // 将分页信息添加到查询中
        query1.with(pageable);
        // Tasks are matched by application code and task name, newest createDate first.
        List<Task> taskList = mongoTemplate.find(query1, Task.class);
        List<String> applicationCodeList = taskList.stream().map(Task::getApplication).collect(Collectors.toList());
        Query query21 = new Query();
        Criteria criteria2 = Criteria.where("code").in(applicationCodeList).andOperator(Criteria.where("deleteStatus").ne(DELETING).andOperator(Criteria.where("deleteStatus").ne(DELETE_FAILED)));
        query21.addCriteria(criteria2);
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query21, Application.class);
        Map<String, String> codeNameMap = applicationList.stream()
                .collect(Collectors.toMap(Application::getCode, Application::getName, (existingValue, newValue) -> existingValue));
        taskList.forEach(task -> {
            String code = task.getApplication();
            String applicationName = codeNameMap.get(code);
            if (applicationName!= null) {
                // The resolved name is written into groupCode, not application, and groupCode is
                // what the table shows as the application. With no match, the task's existing
                // groupCode is shown, or "--" when that is null or empty.
                task.setGroupCode(applicationName);
            }
        });

        List<TaskTableDataVo> taskTableDataVoList = new ArrayList<>();
        // 遍历 taskList 并处理数据
        for (Task task : taskList) {
            TaskTableDataVo taskTableDataVo = new TaskTableDataVo();
            // 设置任务相关信息
            taskTableDataVo.setApplication((task.getGroupCode() == null || task.getGroupCode().isEmpty()) ? "--" : task.getGroupCode());
            taskTableDataVo.setName((task.getName() == null || task.getName().isEmpty()) ? "--" : task.getName());
            taskTableDataVo.setExecuteType(task.getExecuteType());
            taskTableDataVo.setType(task.getType());
            taskTableDataVo.setPattern(task.getPattern());
            taskTableDataVo.setDriveType(task.getDriveType());
            taskTableDataVo.setCreateDate(formattedDate(task.getCreateDate()));
            taskTableDataVo.setCreateBy((String) task.getCreateBy());
            // format() runs only after every field has been set, so it sees the final values.
            taskTableDataVo.format();
            // 添加到返回列表
            taskTableDataVoList.add(taskTableDataVo);
        }
        return taskTableDataVoList;
    }

    /**
     * 分页查询任务总数
     * @param name 任务名称
     * @param tenantName 租户名称
     * @return 任务总数
     */
    @Override
    public Long queryTaskTotal(String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);
        // 创建MongoDB查询对象
        Query queryA = new Query();
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        queryA.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryA, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());

        // 创建MongoDB查询对象
        Criteria criteria = Criteria.where("application").in(codeList);
        if (StringUtils.isNotEmpty(name) ){
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        Query query1 = new Query();
        // 添加查询条件
        query1.addCriteria(criteria);
        // The total counts tasks by application code and name, with no paging.
        long tasktotal = mongoTemplate.count(query1, Task.class);
        return tasktotal;
    }

    /**
     * 分页查询钩子列表（Hooks）
     * @param pageNum 当前页码
     * @param pageSize 每页显示条数
     * @param name 应用名称
     * @param tenantName 租户名称
     * @return 按应用分组的钩子列表
     */
    @Override
    public List<HooksTableDataVo> queryHooksByPage(long pageNum, long pageSize, String name, String tenantName) {
        // 从用户辅助类中获取当前用户的IAM token
        String token = UserHelper.getCurrentIamToken();
        String tenantId = (isManager() && StringUtils.isNotEmpty(tenantName)) ? tenantName : tenantService.getTenantByToken(token);

        Query queryA = new Query();
        Criteria criteria1 = Criteria.where("abandon").is(0).and("tenantId").is(tenantId);
        queryA.addCriteria(criteria1);
        // 执行查询并获取应用列表
        List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(queryA, Application.class);
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());

        // 创建MongoDB查询对象
        Query query1 = new Query();
        // Each row is one application and its hooks. The codes come from the tenant's
        // non-abandoned applications, and deletion states are removed here, so the rows follow
        // queryApplicationByPage's filter and paging.
        Criteria criteria = Criteria.where("code").in(codeList).andOperator(Criteria.where("deleteStatus").ne(DELETING).andOperator(Criteria.where("deleteStatus").ne(DELETE_FAILED)));
        if (StringUtils.isNotEmpty(name)) {
            criteria = criteria.and("name").regex(".*" + Pattern.quote(name) + ".*", "i");
        }
        query1.addCriteria(criteria);
        // 创建分页对象
        Pageable pageable = PageRequest.of((int) pageNum - 1, (int) pageSize, Sort.by(Sort.Direction.DESC, "createDate"));
        // 将分页信息添加到查询中
        query1.with(pageable);
        // 执行查询并获取应用列表
        List<Application> applicationList = mongoPrimaryRepositoryDecorator.find(query1, Application.class);

        List<HooksTableDataVo> hooksTableDataVoArrayList = new ArrayList<>();
        for (Application application :applicationList){
            // Each application on the page triggers its own queryApplicationHooks call, which
            // reads PageDesign, PageView and ActivityConfig documents separately.
            JSONObject jsonObject = queryApplicationHooks(application.getCode());
            // The fastjson result is serialized and re-read with Jackson, so processDataSource can
            // walk it as a JsonNode tree.
            String jsonString = jsonObject.toString();

            // 解析 JSON 字符串
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = null;
            try {
                // A parse failure is only printed. rootNode then stays null, and the application
                // is returned with no hook details and a count of 0.
                rootNode = objectMapper.readTree(jsonString);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            // 创建 HooksTableDataVo 对象
            HooksTableDataVo vo = new HooksTableDataVo();
            vo.setApplication(application.getName());
            vo.setApplicationCode(application.getCode());
            // 初始化 hooksDetailList
            List<HooksTableDataVo.HooksDetail> hooksDetailList = new ArrayList<>();
            // 遍历每个数据源并处理
            if (null != rootNode) {
                // The four data-source arrays are read in a fixed order, so details come out
                // grouped by source. path() gives a missing node for an absent key, whose
                // elements() is empty. The hooksCount key is not read here.
                processDataSource(rootNode.path("pageDesign"), "pageDesign", hooksDetailList);
                processDataSource(rootNode.path("pageUIElement"), "pageUIElement", hooksDetailList);
                processDataSource(rootNode.path("activityConfig"), "activityConfig", hooksDetailList);
                processDataSource(rootNode.path("pageView"), "pageView", hooksDetailList);
            }
            // 设置 hooksDetailList
            vo.setHooksDetailList(hooksDetailList);
            // The count is the number of details, which means one per description key, not one per
            // hook object.
            vo.setCount(hooksDetailList.size());
            hooksTableDataVoArrayList.add(vo);
        }
        return hooksTableDataVoArrayList;
    }

    /**
     * 查询钩子列表的应用总数
     * @param name 应用名称
     * @param tenantName 租户名称
     * @return 应用总数
     */
    @Override
    public Long queryHooksTotal(String name, String tenantName) {
                // The hooks table has one row per application, so its total is the application
                // total under the same name and tenant rules.
                return queryApplicationTotal(name, tenantName);
    }

    /**
     * Turns one source array into flat detail rows. Each key of an element's description object
     * becomes one row, whose hook content is the element's field of the same name. For example,
     * {eventSource: "btn", eventSourceType: "button", description: {onChange: "save"}, onChange:
     * "code"} gives one row with hookType onChange, description "save" and content "code".
     */
    private static void processDataSource(JsonNode dataSourceNode, String dataSource, List<HooksTableDataVo.HooksDetail> hooksDetailList) {
        // On an object node, elements() iterates its values; on a missing or scalar node it yields
        // nothing, so a wrong shape adds no rows.
        Iterator<JsonNode> elements = dataSourceNode.elements();
        while (elements.hasNext()) {
            JsonNode element = elements.next();
            // 处理 eventSource、eventSourceType 和 description
            String eventSource = element.path("eventSource").asText().trim();
            // asText on a missing field gives an empty string, so an absent eventSource or
            // eventSourceType ends up as "".
            String eventSourceType = element.path("eventSourceType").asText().trim();
            JsonNode descriptionNode = element.path("description");
            // Every key of description counts, whatever its name. Unlike getHooksSize1 and
            // getHooksSize2, no key-name filter is applied. An element with no description object
            // yields no rows.
            Iterator<String> fieldNames = descriptionNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                // Description and content are both trimmed. If the element has no field named
                // after the key, the content is "".
                String description = descriptionNode.path(fieldName).asText().trim();
                // 获取钩子内容
                String hookContent = element.path(fieldName).asText().trim();

                // 创建 HooksDetail 对象并设置值
                HooksTableDataVo.HooksDetail hooksDetail = new HooksTableDataVo.HooksDetail();
                hooksDetail.setDataSource(dataSource);
                hooksDetail.setEventSource(eventSource);
                hooksDetail.setEventSourceType(eventSourceType);
                hooksDetail.setDescription(description);
                hooksDetail.setHookType(fieldName);
                hooksDetail.setHookContent(hookContent);

                // 添加到 hooksDetailList
                hooksDetailList.add(hooksDetail);
            }
        }
    }


    /**
     * 查询中心hooks信息详情数据
     *
     * @param applicationCode 应用code
     * @return 按数据源分组的hooks信息及总数
     */

    public JSONObject queryApplicationHooks(String applicationCode){
        //respones 为专案的整体hooks信息
        JSONObject respones = new JSONObject();

        // Four buckets, one per source. They are later put under fixed keys that queryHooksByPage
        // reads back by name.
        JSONArray pageDesignArray = new JSONArray();
        JSONArray pageUIElementArray = new JSONArray();
        JSONArray pageViewArray = new JSONArray();
        JSONArray activityConfigArray = new JSONArray();
        // A single query, application equal to the given code, is reused for PageDesign, PageView
        // and ActivityConfig.
        Query query = new Query();
        query.addCriteria(Criteria.where("application").is(applicationCode));

        //pagedesign也有可能是页面设计器的所以需要单独判断
        List<PageDesign> pageDesigns = pageDesignDao.find(query);
        // For each page design, the two kinds of hooks are exclusive. When any pageUIElement
        // exists, only element hooks are gathered; otherwise the hooks of pageDsl and detailDsl
        // are gathered.
        for (PageDesign pageDesign : pageDesigns) {
            List<PageUIElement> pageUIElement = pageDesign.getPageUIElement();
            if (CollUtil.isNotEmpty(pageUIElement)) {
                for (PageUIElement pageUIElementTemp : pageUIElement) {
                    ElementsDsl elements = pageUIElementTemp.getElements();
                    List<Map<String, Object>> hooks = elements.getHooks();
                    if (CollUtil.isNotEmpty(hooks)) {
                        // Hooks are round-tripped through a JSON string, so each map becomes a
                        // fastjson JSONObject inside the array.
                        JSONArray objects = JSONArray.parseArray(JSON.toJSONString(hooks));
                        pageUIElementArray.addAll(objects);
                    }
                }
            } else {
                // pageDsl and detailDsl are checked separately, so a design may add hooks from
                // both.
                Dsl pageDsl = pageDesign.getPageDsl();
                if (pageDsl != null && CollUtil.isNotEmpty(pageDsl.getHooks())) {
                    JSONArray objects = JSONArray.parseArray(JSON.toJSONString(pageDsl.getHooks()));
                    pageDesignArray.addAll(objects);
                }
                Dsl detailDsl = pageDesign.getDetailDsl();
                if (detailDsl != null && CollUtil.isNotEmpty(detailDsl.getHooks())) {
                    JSONArray objects = JSONArray.parseArray(JSON.toJSONString(detailDsl.getHooks()));
                    pageDesignArray.addAll(objects);
                }
            }
        }
        //pageview 数据模型数据，表单模型数据
        List<PageView> pageViews = mongoMultiVersionsRepositoryDecorator.find(query, PageView.class);

        // Only three page keys are read from each PageView: project-detail, task-detail and
        // task-detail-mobile. For each one, its own hooks array and the hooks of every entry in
        // its dataStates array are appended. Other page keys add nothing here, unlike getAllHooks,
        // which searches the whole map.
        for(PageView pageView : pageViews){
            Map<String, Object> pages = pageView.getPages();
            if(MapUtils.isNotEmpty(pages)){
                //这里单独 是因为需要dataStates
                Object projectDetailObject = pages.get("project-detail");
                if(Objects.nonNull(projectDetailObject)) {
                    // The page value is serialized and parsed into a JSONObject, so any map-like
                    // value can be read with getJSONArray.
                    JSONObject projectJson = JSONObject.parseObject(JSONObject.toJSONString(projectDetailObject));
                    if(Objects.nonNull(projectJson)) {
                        // projectJson 的hooks
                        JSONArray Yahoos = projectJson.getJSONArray("hooks");
                        if(Objects.nonNull(Yahoos) && !Yahoos.isEmpty()) {
                            pageViewArray.addAll(Yahoos);
                        }
                        //projectJson 的dataStates
                        JSONArray dataStates = projectJson.getJSONArray("dataStates");
                        if(Objects.nonNull(dataStates) && !dataStates.isEmpty()) {
                            // Each data state is converted the same way. A state without hooks, or
                            // with an empty array, adds nothing.
                            for(Object dataState : dataStates){
                                JSONObject dataStateH = JSONObject.parseObject(JSON.toJSONString(dataState));
                                JSONArray hooks = dataStateH.getJSONArray("hooks");
                                if(Objects.nonNull(hooks) && !hooks.isEmpty()) {
                                    pageViewArray.addAll(hooks);
                                }
                            }
                        }
                    }
                }
                //这里单独 是因为需要dataStates
                Object taskDetailObject = pages.get("task-detail");
                // task-detail follows the same two steps as project-detail: top-level hooks first,
                // then the hooks of each data state.
                if(Objects.nonNull(taskDetailObject)) {
                    JSONObject taskJson = JSONObject.parseObject(JSONObject.toJSONString(taskDetailObject));
                    if(Objects.nonNull(taskJson)) {
                        // taskJson 的hooks
                        JSONArray hooks = taskJson.getJSONArray("hooks");
                        if(Objects.nonNull(hooks) && !hooks.isEmpty()) {
                            pageViewArray.addAll(hooks);
                        }
                        //taskJson 的dataStates
                        JSONArray dataStates = taskJson.getJSONArray("dataStates");
                        if(Objects.nonNull(dataStates) && !dataStates.isEmpty()) {
                            for(Object dataState : dataStates){
                                JSONObject dataStateH = JSONObject.parseObject(JSON.toJSONString(dataState));
                                JSONArray dtaStateHooks = dataStateH.getJSONArray("hooks");
                                if(Objects.nonNull(dtaStateHooks) && !dtaStateHooks.isEmpty()) {
                                    pageViewArray.addAll(dtaStateHooks);
                                }
                            }
                        }
                    }
                }
                //这里单独 是因为需要dataStates
                Object taskDetailMobileObject = pages.get("task-detail-mobile");
                // task-detail-mobile is handled exactly like task-detail, and its hooks go into
                // the same pageView bucket.
                if(Objects.nonNull(taskDetailMobileObject)) {
                    JSONObject taskJson = JSONObject.parseObject(JSONObject.toJSONString(taskDetailMobileObject));
                    if(Objects.nonNull(taskJson)) {
                        // taskJson 的hooks
                        JSONArray hooks = taskJson.getJSONArray("hooks");
                        if(Objects.nonNull(hooks) && !hooks.isEmpty()) {
                            pageViewArray.addAll(hooks);
                        }
                        //taskJson 的dataStates
                        JSONArray dataStates = taskJson.getJSONArray("dataStates");
                        if(Objects.nonNull(dataStates) && !dataStates.isEmpty()) {
                            for(Object dataState : dataStates){
                                JSONObject dataStateH = JSONObject.parseObject(JSON.toJSONString(dataState));
                                JSONArray dtaStateHooks = dataStateH.getJSONArray("hooks");
                                if(Objects.nonNull(dtaStateHooks) && !dtaStateHooks.isEmpty()) {
                                    pageViewArray.addAll(dtaStateHooks);
                                }
                            }
                        }
                    }
                }
            }
        }
        //activityConfig
        List<ActivityConfig> activityConfigs = mongoMultiVersionsRepositoryDecorator.find(query, ActivityConfig.class);
        // From ActivityConfig, only the condition-detail page's top-level hooks are collected. Its
        // dataStates and other pages are not searched.
        for(ActivityConfig activityConfig : activityConfigs){
            Map<String, Object> pages = activityConfig.getPages();
            if(MapUtils.isNotEmpty(pages)){
                //这里单独 是因为需要判断包含conditionDetail
                Object conditionDetailObject = pages.get("condition-detail");
                if(Objects.nonNull(conditionDetailObject)) {
                    JSONObject conditionJson = JSONObject.parseObject(JSONObject.toJSONString(conditionDetailObject));
                    if(Objects.nonNull(conditionJson)) {
                        // conditionJson 的hooks
                        JSONArray Yahoos = conditionJson.getJSONArray("hooks");
                        if(Objects.nonNull(Yahoos) && !Yahoos.isEmpty()) {
                            activityConfigArray.addAll(Yahoos);
                        }
                    }
                }
            }
        }
        // The key names here must match the ones queryHooksByPage passes to processDataSource.
        respones.put("pageDesign",pageDesignArray);
        respones.put("pageUIElement",pageUIElementArray);
        respones.put("pageView",pageViewArray);
        respones.put("activityConfig",activityConfigArray);
        // hooksCount is the number of hook objects collected. It is not the description-key count
        // that getHooksSize1 and getHooksSize2 produce, so it can differ from the hooks figure in
        // the summaries. For example, one hook whose description has onChange and init counts 1
        // here and 2 there.
        respones.put("hooksCount", pageDesignArray.size() + pageUIElementArray.size() + pageViewArray.size() + activityConfigArray.size());
        return respones;
    }

    /**
     *查询数据驱动1.0和2.0折线图
     *
     * @param start 开始时间
     * @param end 结束时间
     * @param applicationPOS 查询到的专案数据列表
     * @return 每日新增的数据驱动1.0和2.0专案数量
     */

    @NotNull
    private DataDrivenLineVo getDataDrivenLineVo(LocalDate start, LocalDate end, List<Application> applicationPOS) {
        // The codes restrict the chart to the caller's chosen applications. The date and deletion
        // filters are applied in the query below.
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDateTime startDateTime = start.atStartOfDay();
        // The upper bound is the start of the day after end, and the comparison below is strict.
        // So the query covers start at 00:00:00 through the whole of end.
        LocalDateTime endDateTime = end.plusDays(1).atStartOfDay();
        // Selects applications created in the window whose code is in the list, excluding deletion
        // states. The two deleteStatus conditions are nested in $and because they share a key.
        Query query = new Query(Criteria.where("createDate").gte(startDateTime).lt(endDateTime).and("code").in(codeList).andOperator(Criteria.where("deleteStatus").ne(DELETING).andOperator(Criteria.where("deleteStatus").ne(DELETE_FAILED))));
        List<Application> applications = mongoTemplate.find(query, Application.class);
        // Objects.equals compares the Integer appType with a boxed literal, so a null type matches
        // neither series. Types other than 1 and 5 are dropped.
        List<Application> apptype5 = applications.stream().filter(application -> Objects.equals(application.getAppType(), 5)).collect(Collectors.toList());
        List<Application> apptype1 = applications.stream().filter(application -> Objects.equals(application.getAppType(), 1)).collect(Collectors.toList());
        // Series 1 is appType 1 and series 2 is appType 5. Each is grouped per yyyy-MM-dd day in
        // the JVM default zone.
        Map<String, Long> dateApplicationCount1 = DateLine(apptype1);
        Map<String, Long> dateApplicationCount2 = DateLine(apptype5);
        List<Long> list1 = new ArrayList<>();
        List<Long> list2 = new ArrayList<>();
        // One entry per calendar day from start to end inclusive, with 0 for days without
        // creations, so both lists have end - start + 1 entries. For example, start D, end D+2 and
        // two type-1 creations on D+1 give list1 = [0, 2, 0]. If end is before start, both lists
        // are empty.
        for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
            String dateStr = date.format(formatter);
            // 获取当前日期的数量，如果不存在则初始化为 0
            Long appType1Count = dateApplicationCount1.getOrDefault(dateStr, 0L);
            Long appType5Count = dateApplicationCount2.getOrDefault(dateStr, 0L);
            list1.add(appType1Count);
            list2.add(appType5Count);
        }
        DataDrivenLineVo dataDrivenLineVo = new DataDrivenLineVo();
        dataDrivenLineVo.setDataDrivenList1(list1);
        dataDrivenLineVo.setDataDrivenList2(list2);
        return dataDrivenLineVo;
    }

    /**
     * 查询数据卡片统计
     *
     * @param  applicationPOS 查询到的专案数据列表
     * @return 数据卡片统计结果
     */
    public BackGroundDataCardVo getinCodeListNumbers(List<Application> applicationPOS){

        //创建 BackGroundDataCardVo 对象
        BackGroundDataCardVo backGroundDataCardVo = new BackGroundDataCardVo();
        //获取应用列表
        List<String> codeList = applicationPOS.stream().map(Application::getCode).collect(Collectors.toList());

        // Today is the interval from local midnight to the next local midnight in the JVM default
        // zone, used for the daily model and work counts. CountNewApplication works out the same
        // bounds itself.
        LocalDate today = LocalDate.now();
        Date startOfDay = Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date endOfDay = Date.from(today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // 应用总数
        Query query = new Query(Criteria.where("code").in(codeList).andOperator(Criteria.where("deleteStatus").ne(DELETING).andOperator(Criteria.where("deleteStatus").ne(DELETE_FAILED))));
        // The application total excludes deletion states, even though the caller's code list may
        // include them.
        long apptotal = mongoTemplate.count(query, Application.class);
        // 模型总数
        Query query1 = new Query(Criteria.where("application").in(codeList));
        // The model total counts every PageDesignModel whose application is one of the codes, with
        // no deletion or abandon check on the model itself.
        long modeltotal = mongoTemplate.count(query1, PageDesignModel.class);
        // 当日模型数
        Query query2 = new Query(Criteria.where("createDate").gte(startOfDay).lt(endOfDay)
                .and("application").in(codeList));
        // Today's models are those whose createDate falls in today's interval, with the upper
        // bound excluded.
        long modeltoday = mongoTemplate.count(query2, PageDesignModel.class);
        // 工作总数
        Query query3 = new Query(Criteria.where("nameSpace").in(codeList).and("pattern").is("DATA_ENTRY"));
        // Works are Neo4jActivity documents with pattern DATA_ENTRY whose nameSpace is one of the
        // codes.
        long worktotal = mongoTemplate.count(query3, Neo4jActivity.class);
        // 当日新增工作
        Query query4 = new Query(Criteria.where("createTime").gte(startOfDay).lt(endOfDay)
                .and("nameSpace").in(codeList).and("pattern").is("DATA_ENTRY"));
        // Today's works filter on createTime, while today's models filter on createDate, so each
        // daily count depends on that field being set in its collection.
        long worktoday = mongoTemplate.count(query4, Neo4jActivity.class);
        backGroundDataCardVo.setApplicationTotal(apptotal);
        // The daily application count excludes deletion states, like the application total.
        backGroundDataCardVo.setApplicationToday(CountNewApplication(codeList));
        backGroundDataCardVo.setModelTotal(modeltotal);
        backGroundDataCardVo.setModelToday(modeltoday);
        backGroundDataCardVo.setWorkTotal(worktotal);
        backGroundDataCardVo.setWorkToday(worktoday);
        return backGroundDataCardVo;
    }

    /**
     * 统计当日新增的应用数量。
     * <p>
     * 该方法通过查询当前日期的应用创建时间来统计新增的应用数量。
     * 它使用MongoDB查询来获取符合条件的应用列表，并计算这些应用在给定的应用代码列表中存在的数量。
     *
     * @param codeList 应用代码列表，用于确定哪些应用属于新增的应用范围。
     * @return 返回当日新增的应用数量。如果查询结果为空，则返回0。
     */
    public long CountNewApplication(List<String> codeList){
        LocalDate today = LocalDate.now();
        long apptoday = 0L;
        // 当日应用新增数
        Date startOfDay = Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date endOfDay = Date.from(today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // Reads every application created today on any tenant, with deletion states excluded, and
        // only then filters by the code list in memory.
        Query query5 = new Query(Criteria.where("createDate").gte(startOfDay).lt(endOfDay).andOperator(Criteria.where("deleteStatus").ne(DELETING).andOperator(Criteria.where("deleteStatus").ne(DELETE_FAILED))));
        List<Application> applications = mongoTemplate.find(query5, Application.class);
        // With no creations today, the filter is skipped and 0 is returned. For example, three
        // applications created today, two of whose codes are in codeList, give 2. List.contains
        // makes the filter's cost grow with the size of both lists.
        if(!applications.isEmpty()){
           apptoday = applications.stream()
                    .filter(application -> codeList.contains(application.getCode()))
                    .count();
        }
        return apptoday;
    }

    /**
     * 统计每个日期的创建应用数量。
     * <p>
     * 该方法接收一个Application对象的列表，按创建日期将应用分组，并统计每个创建日期的应用数量。
     *
     * @param list 包含Application对象的列表，每个Application对象应包含创建日期信息。
     * @return 返回一个Map，其中键是创建日期的字符串表示（格式为"yyyy-MM-dd"），值是该创建日期的应用数量。
     */
    public Map<String, Long> DateLine(List<Application> list){
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Each createDate becomes a local date in the JVM default zone and is formatted as
        // yyyy-MM-dd, the same format getDataDrivenLineVo uses for its lookups. The map holds only
        // days with at least one application. For example, two applications at 09:00 and 23:00 on
        // the same local day give one key with the value 2.
        Map<String, Long> collect = list.stream().collect(Collectors.groupingBy(
                app -> {
                    // 将 Date 转换为 LocalDate
                    LocalDate localDate = app.getCreateDate().toInstant()
                            .atZone(ZoneId.systemDefault())
                            .toLocalDate();
                    // 格式化日期
                    // 按日期分组并计数
                    return localDate.format(formatter);
                },
                Collectors.counting()));
        return collect;
    }

    /**
     * 查询数据卡片2统计
     *
     * @param codeList 查询到的专案code列表
     * @return 数据卡片2统计结果
     */
    @NotNull
    private QueryDataCard2Vo getDataCard2(List codeList) {
        QueryDataCard2Vo queryDataCard2Vo = new QueryDataCard2Vo();
        // 带出报告
        Query reportQuery = new Query();
        // Reports are ActivityConfig documents whose application field is one of the codes.
        Criteria reportCriteria = Criteria.where("application").in(codeList);
        reportQuery.addCriteria(reportCriteria);
        // Each count is added to whatever value the new VO already holds, after being narrowed
        // from long to int.
        queryDataCard2Vo.setReportsTotal(queryDataCard2Vo.getReportsTotal() + (int) mongoPrimaryRepositoryDecorator.count(reportQuery, ActivityConfig.class));
        // 数据编排任务
        Query choreographyQuery = new Query();
        // Data choreography tasks are AdTemplate documents matched on applicationCode rather than
        // application.
        Criteria choreographyCriteria = Criteria.where("applicationCode").in(codeList);
        choreographyQuery.addCriteria(choreographyCriteria);
        queryDataCard2Vo.setDataChoreographyTotal(queryDataCard2Vo.getDataChoreographyTotal() + (int) mongoPrimaryRepositoryDecorator.count(choreographyQuery, AdTemplate.class));
        return queryDataCard2Vo;
    }

    /**
     * 查询并处理应用列表。
     * <p>
     * 该方法接收一个Application对象的列表，对每个应用进行以下处理：
     * 1. 将应用的名称和编码转换为ApplicationVo对象。
     * 2. 查询每个应用关联的业务目录模型，并根据模型类型（模型设计、事件、数据视图、检测、工作等）更新应用相关数据。
     * 3. 统计每个应用的流程、页面设计、项目、任务和相关API的数量。
     * 4. 对于没有业务目录模型的应用，查询其模型设计和工作数据。
     * <p>
     * 最终，该方法返回一个包含处理后应用数据的ApplicationVo对象列表。
     *
     * @param applicationList 包含Application对象的列表，每个Application对象应包含应用的基本信息。
     * @return 返回一个包含处理后应用数据的ApplicationVo对象列表。
     */
    @NotNull
    private List<ApplicationVo> queryApplicationData(List<Application> applicationList) {

        // 创建应用程序视图对象列表
        List<ApplicationVo> applicationVoList = new ArrayList<>();
        // 将应用程序列表中的每个应用程序转换为应用程序视图对象，并添加到应用程序视图列表中
        for (Application application : applicationList) {
            // The first pass builds one VO per application in input order, so the output keeps the
            // page query's order. The second pass fills in the figures.
            ApplicationVo applicationVo = new ApplicationVo();
            applicationVo.setName(application.getName());
            applicationVo.setCode(application.getCode());
            applicationVoList.add(applicationVo);
        }

        for (ApplicationVo applicationVo : applicationVoList) {
            // 查询与应用关联的业务目录模型
            Query query = new Query();
            // This one query, application equal to the code, is reused for business directory
            // models, processes, page designs, page views, activity configs, projects, tasks and
            // actions.
            Criteria criteria = Criteria.where("application").is(applicationVo.getCode());
            query.addCriteria(criteria);
            //查询业务目录模型集合
            List<BusinessDirModel> businessDirModelList = mongoPrimaryRepositoryDecorator.find(query, BusinessDirModel.class);
            //模型面板集合
            ArrayList<ApplicationVo.ModelVo> modelVoList = new ArrayList<>();
            //工作面板集合
            ArrayList<ApplicationVo.WorkVo> workVoList = new ArrayList<>();
            // Every business directory model of the application adds to the same counters and
            // panel lists, so an application with two models gets their figures summed.
            for (BusinessDirModel businessDirModel : businessDirModelList) {
                // 获取业务目录模型中的目录树信息
                List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();
                // One ModelVo is created per business directory model and filled from the model,
                // not from the tree entry. It is added at the modelDesign case while the list
                // holds fewer than eight.
                ApplicationVo.ModelVo modelVo = new ApplicationVo.ModelVo();
                // 对于每个业务目录树信息，判断其类型并进行相应的处理
                for (BusinessDirTreeInfo businessDirTreeInfo : businessDirTree) {
                    // Tree entry types must be non-null, because a switch on a null String throws
                    // NullPointerException. Unknown types fall to default and are ignored.
                    switch (businessDirTreeInfo.getType()) {
                        // 如果是模型设计，则添加模型面板数据
                        case "modelDesign":
                            modelVo.setName(businessDirModel.getName());
                            modelVo.setType(getModelType(businessDirModel.getModelType()));
                            modelVo.setDate(formattedDate(businessDirModel.getCreateDate()));
                            // The cap of eight is applied before sortModelVoListByDate. The panel
                            // therefore holds the first eight models met, then orders them by
                            // date, so they are not necessarily the eight newest.
                            if (modelVoList.size() < 8) {
                                modelVoList.add(modelVo);
                            }
                            break;
                        // 如果是事件，则更新事件数量
                        case "event":
                            // 更新事件(整个的实时事件)
                            applicationVo.setEvent(applicationVo.getEvent() + businessDirTreeInfo.getBusinessDirTree().size());
                            break;
                        // 如果是数据视图，则更新查询计划数量
                        case "dataView":
                            // 更新查询方案
                            applicationVo.setQueryPlan(applicationVo.getQueryPlan() + businessDirTreeInfo.getBusinessDirTree().size());
                            break;
                        // 如果是检测，则更新检测数量
                        case "detect":
                            // 更新侦测
                            applicationVo.setDetection(applicationVo.getDetection() + businessDirTreeInfo.getBusinessDirTree().size());
                            break;
                        // 如果是工作，则添加工作面板数据并更新接口数量
                        case "homeWork":
                            // Each child of a homeWork entry is one work. It becomes a panel
                            // WorkVo, and its own children are counted as interfaces.
                            List<BusinessDirTreeInfo> businessDirTree1 = businessDirTreeInfo.getBusinessDirTree();
                            for (BusinessDirTreeInfo dirTreeInfo : businessDirTree1) {
                                ApplicationVo.WorkVo workVo = new ApplicationVo.WorkVo();
                                workVo.setName(dirTreeInfo.getBusinessSubName());
                                workVo.setType(getWorkType(dirTreeInfo.getCategory()));
                                // The work date is the business directory model's createDate, so
                                // all works under one model show the same date.
                                workVo.setDate(formattedDate(businessDirModel.getCreateDate()));
                                // 添加查询到的对象，但最多只保留 8 个
                                if (workVoList.size() < 8) {
                                    workVoList.add(workVo);
                                }
                                // Interfaces are counted for every work, including works beyond
                                // the panel cap of eight. For example, three works with 2, 0 and 5
                                // children add 7.
                                applicationVo.setInterfaceNum(applicationVo.getInterfaceNum() + dirTreeInfo.getBusinessDirTree().size());
                            }
                            break;
                        default:
                            break;

                    }
                }
            }
            // Applications without a business directory model take the data-driven 1.0 path. That
            // path rebuilds both panels from PageDesignModel and Neo4jActivity documents and sets
            // interfaceNum and detection.
            if (businessDirModelList.size() != 0) {
                applicationVo.setModelVoList(modelVoList);
                applicationVo.sortModelVoListByDate();
                applicationVo.setWorkVoList(workVoList);
                applicationVo.sortWorkVoListByDate();
            } else {
                // 没有业务目录模型时按数据驱动1.0处理
                getDataDriven1(applicationVo);
            }
            // 更新流程数据
            applicationVo.setProcess(applicationVo.getProcess() + (int) mongoPrimaryRepositoryDecorator.count(query, Process.class));

            //查询pagedesign表
            List<PageDesign> pageDesigns = mongoPrimaryRepositoryDecorator.find(query, PageDesign.class);
            //pageDesign里面有pagedsl和detaildsl里面都有hooks，pageuielement里面的hooks
            for (PageDesign pageDesign : pageDesigns) {
                // Hook counting for page designs mirrors hooksCount: element hooks when
                // pageUIElement is non-empty, otherwise pageDsl and detailDsl hooks, each counted
                // by qualifying description keys.
                List<PageUIElement> pageUIElement = pageDesign.getPageUIElement();
                if (CollUtil.isNotEmpty(pageUIElement)) {
                    for (PageUIElement pageUIElementTemp : pageUIElement) {
                        ElementsDsl elements = pageUIElementTemp.getElements();
                        List<Map<String, Object>> hooks = elements.getHooks();
                        if (CollUtil.isNotEmpty(hooks)) {
                            Integer lengths = getHooksSize1(hooks);
                            applicationVo.setHooks(applicationVo.getHooks() + lengths);
                        }
                    }
                } else {
                    Dsl pageDsl = pageDesign.getPageDsl();
                    if (pageDsl != null && CollUtil.isNotEmpty(pageDsl.getHooks())) {
                        Integer lengths = getHooksSize1(pageDsl.getHooks());
                        applicationVo.setHooks(applicationVo.getHooks() + lengths);
                    }
                    Dsl detailDsl = pageDesign.getDetailDsl();
                    if (detailDsl != null && CollUtil.isNotEmpty(detailDsl.getHooks())) {
                        Integer lengths = getHooksSize1(detailDsl.getHooks());
                        applicationVo.setHooks(applicationVo.getHooks() + lengths);
                    }
                }
            }
            // 查询 PageView 类型的页面视图信息
            List<PageView> pageViewList = mongoPrimaryRepositoryDecorator.find(query, PageView.class);
            // Page views and activity configs are searched recursively for every hooks array
            // anywhere in their pages map. Documents with a null pages map are skipped.
            for (PageView pageView : pageViewList) {
                if (pageView.getPages() != null) {
                    List<Map<String, Map<String, String>>> pageViewHooks = getAllHooks(pageView.getPages());
                    applicationVo.setHooks(applicationVo.getHooks() + getHooksSize2(pageViewHooks));
                }
            }
            // 查询 ActivityConfig 类型的页面视图信息
            List<ActivityConfig> activityConfigList = mongoPrimaryRepositoryDecorator.find(query, ActivityConfig.class);
            for (ActivityConfig activityConfig : activityConfigList) {
                if (activityConfig.getPages() != null) {
                    List<Map<String, Map<String, String>>> pageViewHooks = getAllHooks(activityConfig.getPages());
                    applicationVo.setHooks(applicationVo.getHooks() + getHooksSize2(pageViewHooks));
                }
            }
            // 更新项目数据
            applicationVo.setProject(applicationVo.getProject() + (int) mongoPrimaryRepositoryDecorator.count(query, Project.class));
            // 更新任务数据
            applicationVo.setTask(applicationVo.getTask() + (int) mongoPrimaryRepositoryDecorator.count(query, Task.class));
            // 更新相关API数据
            applicationVo.setRelatedApi(applicationVo.getRelatedApi() + (int) mongoPrimaryRepositoryDecorator.count(query, ActionMetaData.class));
        }
        // The VOs come back in the same order and number as the applications passed in.
        return applicationVoList;
    }
    /**
     * 根据应用程序代码列表获取应用程序的数量信息。
     * <p>
     * 该方法接收一个应用程序代码的列表，并根据这些代码查询相关的业务目录模型、事件、查询计划、接口、流程、检测等信息。
     * 最终，该方法返回一个包含各种应用程序数量信息的ApplicationNumVo对象。
     *
     * @param codeList 应用程序代码的列表。
     * @return 返回一个包含各种应用程序数量信息的ApplicationNumVo对象。
     */

    @NotNull
    private ApplicationNumVo getApplicationNumVo(List<String> codeList) {
        //创建应用程序视图对象，用以返回值
        ApplicationNumVo applicationNumVo = new ApplicationNumVo();
        //创建查询
        Query query = new Query();
        // A single criteria, application in the code list, is shared by the directory model,
        // process, detection, hook, project, task and action queries.
        Criteria criteria = Criteria.where("application").in(codeList);
        query.addCriteria(criteria);
        //查询业务目录模型数据
        List<BusinessDirModel> businessDirModelList = mongoPrimaryRepositoryDecorator.find(query, BusinessDirModel.class);

        // 1. 获取businessDirModelList中已匹配的code
        Set<String> matchedCodes = businessDirModelList.stream()
                .map(BusinessDirModel::getApplication)
                .collect(Collectors.toSet());

        // 2. 过滤codeList，保留未匹配的code
        List<String> interface1CodeList = codeList.stream()
                .filter(code -> !matchedCodes.contains(code))
                .collect(Collectors.toList());

        // Unlike queryApplicationData, there is no detect case here: detection comes from the
        // MonitorRule count below, and modelDesign entries add nothing.
        for (BusinessDirModel businessDirModel : businessDirModelList) {

            //对数据中的每一条进行分类
            List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();
            //对于数据中的每一个分类进行查询，修改
            for (BusinessDirTreeInfo businessDirTreeInfo : businessDirTree) {
                // A null type would throw NullPointerException in this switch, and unknown types
                // are ignored.
                switch (businessDirTreeInfo.getType()) {
                    case "event":
                        // 更新事件(整个的实时事件)
                        applicationNumVo.setEvent(applicationNumVo.getEvent() + businessDirTreeInfo.getBusinessDirTree().size());
                        break;
                    case "dataView":
                        // 更新查询方案
                        applicationNumVo.setQueryPlan(applicationNumVo.getQueryPlan() + businessDirTreeInfo.getBusinessDirTree().size());
                        break;
                    case "homeWork":
                        // 更新接口
                        List<BusinessDirTreeInfo> businessDirTree1 = businessDirTreeInfo.getBusinessDirTree();
                        for (BusinessDirTreeInfo dirTreeInfo : businessDirTree1) {
                            // The children of each work are counted as interfaces; the works
                            // themselves are not counted here.
                            applicationNumVo.setInterfaceNum(applicationNumVo.getInterfaceNum() + dirTreeInfo.getBusinessDirTree().size());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        //更新流程数据
        applicationNumVo.setProcess(applicationNumVo.getProcess() + (int) mongoPrimaryRepositoryDecorator.count(query, Process.class));

        //没有业务目录模型的专案按作业数量的4倍计算接口
        Query query2 = new Query();
        // Applications without any business directory model are estimated at four interfaces per
        // DATA_ENTRY work, with no cap. For example, two such applications with 3 and 2 works add
        // (3 + 2) × 4 = 20.
        Criteria criteria2 = Criteria.where("nameSpace").in(interface1CodeList).and("pattern").is("DATA_ENTRY");
        query2.addCriteria(criteria2);
        long count = mongoPrimaryRepositoryDecorator.count(query2, Neo4jActivity.class);

        // The long product is narrowed to int before it is added.
        applicationNumVo.setInterfaceNum(applicationNumVo.getInterfaceNum() + (int) (count * 4L));

        //更新检测
        applicationNumVo.setDetection(applicationNumVo.getDetection() + (int) mongoPrimaryRepositoryDecorator.count(query, MonitorRule.class));

        // 更新hooks数据
        hooksCount(query, applicationNumVo);

        // 查询 PageView 类型的页面视图信息
        List<PageView> pageViewList = mongoPrimaryRepositoryDecorator.find(query, PageView.class);
        // PageView and ActivityConfig documents are loaded in full, while page designs are read in
        // pages by hooksCount.
        for (PageView pageView : pageViewList) {
            if (pageView.getPages() != null) {
                List<Map<String, Map<String, String>>> pageViewHooks = getAllHooks(pageView.getPages());
                applicationNumVo.setHooks(applicationNumVo.getHooks() + getHooksSize2(pageViewHooks));
            }
        }

        // 查询 ActivityConfig 类型的页面视图信息
        List<ActivityConfig> activityConfigList = mongoPrimaryRepositoryDecorator.find(query, ActivityConfig.class);
        for (ActivityConfig activityConfig : activityConfigList) {
            if (activityConfig.getPages() != null) {
                List<Map<String, Map<String, String>>> pageViewHooks = getAllHooks(activityConfig.getPages());
                applicationNumVo.setHooks(applicationNumVo.getHooks() + getHooksSize2(pageViewHooks));
            }
        }

        //更新项目数据
        applicationNumVo.setProject(applicationNumVo.getProject() + (int) mongoPrimaryRepositoryDecorator.count(query, Project.class));

        //更新任务数据
        applicationNumVo.setTask(applicationNumVo.getTask() + (int) mongoPrimaryRepositoryDecorator.count(query, Task.class));

        //更新相关接口数据
        applicationNumVo.setRelatedApi(applicationNumVo.getRelatedApi() + (int) mongoPrimaryRepositoryDecorator.count(query, ActionMetaData.class));

        return applicationNumVo;
    }

    /**
     * Adds the description-key hook counts of all matching page designs to the VO. It reads them
     * 500 at a time, so the whole set is never held in memory at once.
     */
    private void hooksCount(Query query, ApplicationNumVo applicationNumVo) {
        int pageSize = 500;
        int pageNum = 0;
        // 创建Pageable对象，指定页码和每页大小
        Pageable pageable = PageRequest.of(pageNum, pageSize);
        while (true) {
            // 分页查询PageDesign
            Page<PageDesign> pageResult = mongoPrimaryRepositoryDecorator.findWithPage(pageable, query, PageDesign.class);
            // The loop stops only when a page comes back empty, not when one is short, so one
            // extra read follows the last partial page. For example, 1,200 designs are read as
            // pages 0, 1 and 2 holding 500, 500 and 200, and the empty page 3 ends the loop.
            List<PageDesign> pageDesigns = pageResult.getContent();
            if (CollUtil.isEmpty(pageDesigns)) {
                break; // 如果没有更多数据，退出循环
            }
            // Per design, element hooks and DSL hooks are exclusive, as in queryApplicationData.
            for (PageDesign pageDesign : pageDesigns) {
                List<PageUIElement> pageUIElement = pageDesign.getPageUIElement();
                if (CollUtil.isNotEmpty(pageUIElement)) {
                    for (PageUIElement pageUIElementTemp : pageUIElement) {
                        ElementsDsl elements = pageUIElementTemp.getElements();
                        List<Map<String, Object>> hooks = elements.getHooks();
                        if (CollUtil.isNotEmpty(hooks)) {
                            Integer lengths = getHooksSize1(hooks);
                            applicationNumVo.setHooks(applicationNumVo.getHooks() + lengths);
                        }
                    }
                } else {
                    Dsl pageDsl = pageDesign.getPageDsl();
                    if (pageDsl != null && CollUtil.isNotEmpty(pageDsl.getHooks())) {
                        Integer lengths = getHooksSize1(pageDsl.getHooks());
                        applicationNumVo.setHooks(applicationNumVo.getHooks() + lengths);
                    }
                    Dsl detailDsl = pageDesign.getDetailDsl();
                    if (detailDsl != null && CollUtil.isNotEmpty(detailDsl.getHooks())) {
                        Integer lengths = getHooksSize1(detailDsl.getHooks());
                        applicationNumVo.setHooks(applicationNumVo.getHooks() + lengths);
                    }
                }
            }
            pageNum++;
            // withPage keeps the size of 500 and the same query; only the page index moves.
            pageable = pageable.withPage(pageNum); // 更新Pageable对象以获取下一页
        }
    }

    /**
     *  查询应用数量
     * <p>
     * 该方法接收一个应用程序列表，并按应用类型统计每种类型的应用数量。
     * 最终，该方法返回一个包含每种类型应用数量的ApplicationNumByTypeVo对象。
     *
     * @param applicationList 应用程序的列表。
     * @return 返回一个包含每种类型应用数量的ApplicationNumByTypeVo对象。
     */

    @NotNull
    private ApplicationNumByTypeVo getApplicationNumByTypeVo(List<Application> applicationList) {
        // 创建 ApplicationNumByTypeVo 对象用于存储分类结果
        ApplicationNumByTypeVo applicationNumByTypeVo = new ApplicationNumByTypeVo();

        // Each application adds exactly one to at most one type counter.
        for (Application app : applicationList) {
            // A null appType is skipped before the switch, because unboxing null in a switch would
            // throw NullPointerException.
            if (app.getAppType() == null) {
                // 如果 appType 为 null，跳过当前循环
                continue;
            }
            // Type 3, and any value without a case, falls through the switch and is not counted.
            // The codes match the labels in getApplicationAppType; for example, 1 is data-driven
            // 1.0 and 5 is data-driven 2.0.
            switch (app.getAppType()) {
                case 1:
                    applicationNumByTypeVo.setDataDriven(applicationNumByTypeVo.getDataDriven() + 1);
                    break;
                case 2:
                    applicationNumByTypeVo.setAnalyticalData(applicationNumByTypeVo.getAnalyticalData() + 1);
                    break;
                case 4:
                    applicationNumByTypeVo.setFollowTheControl(applicationNumByTypeVo.getFollowTheControl() + 1);
                    break;
                case 5:
                    applicationNumByTypeVo.setModelDrive(applicationNumByTypeVo.getModelDrive() + 1);
                    break;
                case 6:
                    applicationNumByTypeVo.setAgileData(applicationNumByTypeVo.getAgileData() + 1);
                    break;
                case 7:
                    applicationNumByTypeVo.setAssistant(applicationNumByTypeVo.getAssistant() + 1);
                    break;
                case 8:
                    applicationNumByTypeVo.setAiModelService(applicationNumByTypeVo.getAiModelService() + 1);
                    break;
            }
        }

        return applicationNumByTypeVo;
    }

    /**
     * 查询数据驱动1.0的复杂的模型和面板中的信息
     * <p>
     * 该方法接收一个应用程序视图对象 applicationVo 并补充模型和面板中的信息。
     *
     * @param applicationVo 应用程序视图对象，包含应用程序的相关数据。
     */
    private void getDataDriven1(ApplicationVo applicationVo) {
        //模型面板集合
        ArrayList<ApplicationVo.ModelVo> modelVoList = new ArrayList<>();
        //工作面板集合
        ArrayList<ApplicationVo.WorkVo> workVoList = new ArrayList<>();
        //创建查询对象
        Query query = new Query();
        //添加查询条件(application的值等于applicationVo的code)
        Criteria criteria = Criteria.where("application").is(applicationVo.getCode());
        // Everything here is keyed by the application code: models through the application field,
        // works through nameSpace with pattern DATA_ENTRY, and detections through the same
        // application query.
        query.addCriteria(criteria);
        //查询pagedesignmodel中的信息
        List<PageDesignModel> pageDesignModelList = mongoPrimaryRepositoryDecorator.find(query, PageDesignModel.class);
        //对于每条信息进行处理
        for (PageDesignModel pageDesignModel : pageDesignModelList) {
            //创建模型对象
            ApplicationVo.ModelVo modelVo = new ApplicationVo.ModelVo();
            //设置对象属性
            Model model = pageDesignModel.getModel();
            // The name and date come from the nested Model, while the type comes from the
            // PageDesignModel's own modelType.
            modelVo.setName(model.getName());
            modelVo.setDate(formattedDate(model.getCreateDate()));
            modelVo.setType(getModelType(pageDesignModel.getModelType()));
            //将数据添加到面板集合之中
            if (modelVoList.size()<8){
                // Only the first eight models found are kept, and they are sorted by date later.
                modelVoList.add(modelVo);
            }
        }

        //查询neo4j中的数据
        //创建查询
        Query query2 = new Query();
        //设置查询条件
        Criteria criteria2 = Criteria.where("nameSpace").is(applicationVo.getCode()).and("pattern").is("DATA_ENTRY");
        // Works are DATA_ENTRY activities in this application's nameSpace. The first eight become
        // panel entries.
        query2.addCriteria(criteria2);
        //执行查询
        List<Neo4jActivity> neo4jActivityList = mongoPrimaryRepositoryDecorator.find(query2, Neo4jActivity.class);
        //对返回数据进行处理
        for (Neo4jActivity neo4jActivity : neo4jActivityList) {
            //创建工作面板对象，并进行设置
            ApplicationVo.WorkVo workVo = new ApplicationVo.WorkVo();
            workVo.setName(neo4jActivity.getName());
            workVo.setDate(formattedDate(neo4jActivity.getCreateDate()));
            workVo.setType(getWorkType(neo4jActivity.getCategory()));
            //将设置好的数据添加到集合之中
            if (workVoList.size()<8){
                workVoList.add(workVo);
            }
        }
        //将模型与面板集合添加到对象中
        applicationVo.setModelVoList(modelVoList);
        applicationVo.sortModelVoListByDate();
        applicationVo.setWorkVoList(workVoList);
        applicationVo.sortWorkVoListByDate();

        // Interfaces are estimated at four per work kept in the panel, so the value never exceeds
        // 32; for example, ten works keep eight and give 32. This and the detection count below
        // overwrite the fields rather than adding to them, and the detection count loads every
        // matching monitor rule just to take its size.
        applicationVo.setInterfaceNum(workVoList.size()*4);

        //查询检测数量
        applicationVo.setDetection(mongoPrimaryRepositoryDecorator.find(query,MonitorRule.class).size());
    }

    /**
     * 递归地从输入的 Map 中提取所有"hooks"字段的值，并将它们放入一个 List 中。
     *
     * @param map 输入的Map，包含可能包含"hooks"字段的值。
     * @return 返回包含所有"hooks"字段值的List。
     */
    public static List<Map<String, Map<String, String>>> getAllHooks(Map<String, Object> map) {
        // Collects raw hook entries first, then keeps only those that are maps. The cast to the
        // nested map type is unchecked, so inner values are not verified to be maps of strings.
        List<Object> hooks = new ArrayList<>();
        findHooks(map, hooks);
        // Entries that are not maps, such as strings in a hooks list, are dropped here rather than
        // counted.
        List<Map<String, Map<String, String>>> result = hooks.stream()
                .filter(obj -> obj instanceof Map)
                .map(obj -> (Map<String, Map<String, String>>) obj)
                .collect(Collectors.toList());
        return result;
    }

    /**
     * 递归地遍历输入的 Map，查找所有的"hooks"字段，并将它们添加到指定的 List 中。
     *
     * @param map 输入的 Map，可能包含嵌套的 Map 和 List。
     * @param hooks 存储找到的"hooks"字段值的List。
     */
    private static void findHooks(Map<String, Object> map, List<Object> hooks) {
        // Depth-first walk over the map and over any lists of maps inside it.
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A hooks key is collected only when its value is a List, and that list is not
            // searched further. A hooks key holding a map is searched like any other nested map.
            // For example, {a: {hooks: [h1, h2]}, b: [{hooks: [h3]}]} yields h1, h2, h3.
            if (key.equals("hooks") && value instanceof List) {
                hooks.addAll((List<?>) value);
            } else if (value instanceof Map) {
                findHooks((Map<String, Object>) value, hooks);
            } else if (value instanceof List) {
                // Lists are scanned one level deep: map items are searched, while strings, numbers
                // and nested lists are skipped.
                for (Object item : (List<?>) value) {
                    if (item instanceof Map) {
                        findHooks((Map<String, Object>) item, hooks);
                    }
                }
            }
        }
    }

    /**
     * 计算给定的 hooks 列表中满足特定条件的钩子键的个数。
     * <p>
     * 该方法接收一个包含 Map<String, Object> 类型的列表 hooks，对每个元素的 "description" 字段（需为 Map），
     * 统计其中名称以 "Hook" 结尾，或名称为 "onChange"、"init"、"onTap"、"didChangeDependencies"、
     * "didUpdateWidget"、"dispose"、"deactivate" 或 "onPageChange" 的键的个数。
     *
     * @param hooks 包含 Map<String, Object> 类型的列表，每个 Map 应包含 "description" 字段。
     * @return 返回满足条件的键的总个数。
     */
    @NotNull
    private Integer getHooksSize1(List<Map<String, Object>> hooks) {
        // For example, hooks [{description: {onChange: ..., beforeSaveHook: ..., label: ...}},
        // {name: ...}] give 2, from onChange and the key ending in Hook. The second entry has no
        // description map and adds 0.
        Integer lengths = 0;
        for (Object hookObj : hooks) {
            if (hookObj instanceof Map) {
                Map<?, ?> hookMap = (Map<?, ?>) hookObj;
                Object descriptionObj = hookMap.get("description");
                if (descriptionObj instanceof Map) {
                    Map<?, ?> descriptionMap = (Map<?, ?>) descriptionObj;
                    for (Object key : descriptionMap.keySet()) {
                        // endsWith is case-sensitive, so a key ending in "hook" with a lowercase h
                        // is not counted unless it is one of the listed names.
                        if (key instanceof String &&
                                (((String) key).endsWith("Hook") ||
                                        key.equals("onChange") ||
                                        key.equals("init") ||
                                        key.equals("onTap") ||
                                        key.equals("didChangeDependencies") ||
                                        key.equals("didUpdateWidget") ||
                                        key.equals("dispose") ||
                                        key.equals("deactivate") ||
                                        key.equals("onPageChange"))) {
                            lengths++;
                        }
                    }
                }
            }
        }
        return lengths;
    }


    /**
     * 计算给定的 hooks 列表中满足特定条件的钩子键的个数。
     * <p>
     * 该方法接收一个包含 Map<String, Map<String, String>> 类型的列表 hooks，对每个元素的 "description" 字段（需为 Map），
     * 统计其中名称以 "Hook" 结尾，或名称为 "onChange"、"init"、"onTap"、"didChangeDependencies"、
     * "didUpdateWidget"、"dispose"、"deactivate" 或 "onPageChange" 的键的个数。
     *
     * @param hooks 包含 Map<String, Map<String, String>> 类型的列表，每个 Map 应包含 "description" 字段。
     * @return 返回满足条件的键的总个数。
     */
    public static Integer getHooksSize2(List<Map<String, Map<String, String>>> hooks) {
        // Gives the same count as getHooksSize1 for the list shape that getAllHooks returns.
        // Elements are checked as Object at runtime, so the declared generic types are not relied
        // on.
        Integer lengths = 0;
        for (Object hookObj : hooks) {
            if (hookObj instanceof Map) {
                Map<?, ?> hookMap = (Map<?, ?>) hookObj;
                Object descriptionObj = hookMap.get("description");
                if (descriptionObj instanceof Map) {
                    Map<?, ?> descriptionMap = (Map<?, ?>) descriptionObj;
                    for (Object key : descriptionMap.keySet()) {
                        if (key instanceof String &&
                                (((String) key).endsWith("Hook") ||
                                        key.equals("onChange") ||
                                        key.equals("init") ||
                                        key.equals("onTap") ||
                                        key.equals("didChangeDependencies") ||
                                        key.equals("didUpdateWidget") ||
                                        key.equals("dispose") ||
                                        key.equals("deactivate") ||
                                        key.equals("onPageChange"))) {
                            lengths++;
                        }
                    }
                }
            }
        }
        return lengths;
    }

    /**
     * 转换模型类型为指定的类型。
     * <p>
     * 根据输入的 modelType 字符串来返回对应的类型：
     *  - 如果 modelType 为 "basic"，则返回"基础档"；为 "param"，则返回"参数档"
     *  - 如果 modelType 为 "transaction"，则返回"交易档"；为 "api"，则返回"api"
     *  - 如果 modelType 为空或为 null，则返回 "--"
     *  - 如果 modelType 不匹配上述条件，则返回原始的 modelType 字符串。
     *
     * @param modelType 需要转换的模型类型字符串，可以为空。
     * @return 返回转换后的模型类型字符串。
     */
    @Nullable
    private String getModelType(String modelType){
        // Null and empty both become "--", and unknown types pass through, so a non-null result
        // comes back for any input.
        if (modelType == null || modelType.isEmpty()) {
            return "--";
        }
        switch (modelType){
            case "basic":
                return "基础档";
            case "param":
                return "参数档";
            case "transaction":
                return "交易档";
            case "api":
                return "api";
            default:
                return modelType;
        }
    }

    /**
     * 根据给定的工作类型字符串返回相应的工作类型名称。
     * <p>
     * 根据输入的工作类型字符串，返回中文工作类型名称。如果输入为null或空，则返回"--"表示未知类型。
     *
     * @param workType 工作类型的英文标识符，可以为"SIGN-DOCUMENT"、"DOUBLE-DOCUMENT-FORM"、"DOUBLE-DOCUMENT"、"DOUBLE-DOCUMENT-MULTI"等。
     * @return 如果工作类型匹配特定的英文标识符，则返回相应的中文名称；否则返回传入的工作类型字符串。
     */
    public static String getWorkType(String workType) {
        if (workType == null || workType.isEmpty()) {
            return "--";
        }
        // The TREEDATA- variants map to the same labels as the plain names. SIGN-DOCUMENT and
        // TREEDATA-SINGLE-DOCUMENT both give 单档多栏.
        switch (workType) {
            case "SIGN-DOCUMENT":
                return "单档多栏";
            case "DOUBLE-DOCUMENT-FORM":
                return "单档";
            case "DOUBLE-DOCUMENT":
                return "双档";
            case "DOUBLE-DOCUMENT-MULTI":
                return "多档";
            case "TREEDATA-SINGLE-DOCUMENT":
                return "单档多栏";
            case "TREEDATA-DOUBLE-DOCUMENT-FORM":
                return "单档";
            case "TREEDATA-DOUBLE-DOCUMENT":
                return "双档";
            case "TREEDATA-DOUBLE-DOCUMENT-MULTI":
                return "多档";
            default:
                return workType;
        }
    }

    /**
     * 根据给定的 appType 编号返回相应的应用类型描述。
     * <p>
     * 将数字类型的 appType 转换为可读的应用类型描述。根据不同的数字编号，返回相应的应用类型名称。
     * 如果 appType 为 null，返回 "--"；如果 appType 不在已定义的类型中，返回数字的字符串表示。
     *
     * @param appType 应用类型的数字编号，可以为 1、2、4、5、6、7、8 或其他未定义的值。
     * @return 根据 appType 返回相应的应用类型描述，或在未定义时返回数字的字符串表示。
     */
    private String getApplicationAppType(Integer appType) {
        if (appType == null) {
            return "--";
        }
        switch (appType) {
            case 1:
                return "数据驱动1.0";
            case 2:
                return "分析数据";
            case 4:
                return "随心控";
            case 5:
                return "数据驱动2.0";
            case 6:
                return "敏捷数据";
            case 7:
                return "数智员工";
            case 8:
                return "AI模型服务";
            default:
                // Unlisted codes such as 3 come back as their decimal text, "3".
                return Integer.toString(appType);
        }
    }


    /**
     * 格式化日期为字符串。
     * <p>
     * 该方法将给定的日期转换为格式化的字符串。如果日期字符串包含冒号，则直接使用该日期；
     * 如果日期字符串不包含冒号，则将其解析为时间戳并格式化为日期字符串。
     *
     * @param date 需要格式化的日期对象，可以为 Date 类型。
     * @return 返回日期的格式化字符串，格式为 "yyyy-MM-dd"，如果输入为 null，则返回 null。
     */
    public String formattedDate(Date date) {
        if (date == null) {
            return null;
        }
        // 定义输出日期格式
        SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // 解析日期字符串为 Date 对象
        if(!date.toString().contains(":")){
            // When the string form has no colon, it is read as epoch milliseconds with
            // Long.parseLong. In that case it must be an optionally signed run of digits, or
            // NumberFormatException is thrown.
            Long longDate = Long.parseLong(date.toString());
            return outputFormatter.format(new Date(longDate));
        }else{
            // A plain java.util.Date prints its time of day with colons, so it is formatted
            // directly. The new SimpleDateFormat uses the JVM default zone and keeps only
            // yyyy-MM-dd, so an instant late in the UTC day can show as the next day in a zone
            // ahead of UTC.
            return outputFormatter.format(date);
        }
    }

    /**
     * 转换视图类型为对应的中文名称。
     * <p>
     * 输入一个视图类型字符串，返回其对应的中文名称。如果输入字符串为空或为 null，则返回 "--"。
     * 如果输入的视图类型字符串与预定义的视图类型不匹配，则返回原始输入字符串。
     *
     * @param viewType 输入的视图类型字符串，可以为 "browse"、"searchView"、"queryPlan" 或其他自定义类型。
     * @return 返回对应的中文名称，或在未匹配时返回输入的原始字符串，或在输入为空时返回 "--"。
     */
    public String convertViewType(String viewType) {
        // Matching is exact and case-sensitive, so "Browse" passes through unchanged.
        if (viewType == null || viewType.isEmpty()) {
            return "--";
        }
        switch (viewType) {
            case "browse":
                return "浏览视图";
            case "searchView":
                return "开窗视图";
            case "queryPlan":
                return "查询方案";
            default:
                return viewType;
        }
    }


    /**
     * 根据自动生成标志返回相应的中文描述。
     * <p>
     * 输入一个布尔值，表示是否自动生成标志。如果标志为 true，则返回"自动生成"；
     * 如果标志为 false，则返回"手动添加"。否则返回空字符串。
     *
     * @param autoGenerateFlag 自动生成标志，true 表示自动生成，false 表示手动添加。
     * @return 返回相应的描述，或者在未匹配时返回空字符串。
     */
    public String AutoGenerateFlag (boolean autoGenerateFlag){
        if (autoGenerateFlag){
            return "自动生成";
        }else if (!autoGenerateFlag){
            return "手动添加";
        }else {
            return "";
        }
    }

    /**
     * 根据用户禁用状态返回相应的中文描述。
     * <p>
     * 输入一个表示用户禁用状态的对象，将其转换为字符串后进行判断并返回相应的中文描述。
     * 如果禁用状态为"true"，则返回"禁用"；
     * 如果禁用状态为"false"，则返回"正常"；
     * 否则返回空字符串。
     *
     * @param disabled 禁用状态对象，可以是布尔值或其他对象，转换为字符串进行比较。
     * @return 返回相应的描述，或在未匹配时返回空字符串。
     */
    public String UserDisabled (Object disabled){
        if (disabled != null) {
            // The comparison uses toString and equals. Boolean.TRUE and the string "true" both
            // give 禁用, while "TRUE" or the number 1 give an empty string.
            String disabledStr = disabled.toString();
            // 判断禁用状态
            if (disabledStr.equals("true")) {
                return "禁用";
            } else if (disabledStr.equals("false")) {
                return "正常";
            }
        }
        return "";
    }

    /**
     * 转换数据源触发的分类字符串为对应的中文描述。
     * <p>
     * 根据输入的分类类型字符串返回对应的中文描述。如果输入字符串为空或为null，则返回 "--"。
     * 如果输入的分类类型字符串与预定义的类型不匹配，则返回原始输入字符串。
     *
     * @param categoryType 输入的数据源触发的分类字符串，可以为 "API"、"REPORT"、"SCAN"、"SCHEDULE"、"CHECK_SUM"、"MQTT"、"SQL_SCRIPT" 或其他自定义类型。
     * @return 返回对应的中文描述，或在未匹配时返回输入的原始字符串，或在输入为空时返回 "--"。
     */
    public String convertCategory(String categoryType) {
        // Matching is exact and case-sensitive, so a lowercase "api" passes through unchanged.
        if (categoryType == null || categoryType.isEmpty()) {
            return "--";
        }

        switch (categoryType) {
            case "API":
                return "定时侦测API";
            case "REPORT":
                return "主动上报";
            case "SCAN":
                return "定时侦测数据变化";
            case "SCHEDULE":
                return "定时执行";
            case "CHECK_SUM":
                return "定时滚动比对数据差异";
            case "MQTT":
                return "MQTT侦测";
            case "SQL_SCRIPT":
                return "透过SQL配置数据侦测";
            default:
                return categoryType;
        }
    }

    /**
     * 转换流程类型为对应的中文描述。
     * <p>
     * 根据输入的流程类型字符串返回对应的中文描述。如果输入字符串为空或为null，则返回 "--"。
     * 如果输入的流程类型字符串与预定义的类型不匹配，则返回原始输入字符串。
     *
     * @param trigeetYpe 输入的流程类型字符串，可以为 "page"、"project"、"event"、"monitorRule" 或其他自定义类型。
     * @return 返回对应的中文描述，或在未匹配时返回输入的原始字符串，或在输入为空时返回 "--"。
     */
    public String processType(String trigeetYpe) {
        // Called with the process's triggerType. An unknown trigger is shown as stored, and null
        // or empty gives "--".
        if (trigeetYpe == null || trigeetYpe.isEmpty()) {
            return "--";
        }

        switch (trigeetYpe) {
            case "page":
                return "通用触发";
            case "project":
                return "手动发起";
            case "event":
                return "事件触发";
            case "monitorRule":
                return "定时触发";
            default:
                return trigeetYpe;
        }
    }

}
