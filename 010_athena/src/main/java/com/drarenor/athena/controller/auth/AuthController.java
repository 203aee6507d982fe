/*
 * Exposes REST endpoints under /auth that grant, apply for, audit, transfer and remove role
 * grants, query policies and role holders, and answer permission checks. Most write endpoints take
 * a GrantAuthParam, stamp a status on it and pass it to AuthService. When the application is
 * listed in the bindApps setting, a second grant goes to espCommon. @FuncAuth annotations name
 * which fields of the request decide the caller's permission check. prepareAuthData reads fixed
 * spreadsheets into GrantAuthParam lists with presetAuth and its row and column helpers, then
 * replays each entry through the proxied grantAuth.
 */
package com.drarenor.athena.controller.auth;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;

import com.drarenor.athena.auth.annotation.FuncAuth;
import com.drarenor.athena.auth.annotation.FuncAuth4Assign;
import com.drarenor.athena.auth.domain.AuthBatchQuery;
import com.drarenor.athena.auth.domain.AuthQueryCondition;
import com.drarenor.athena.auth.domain.GrantAuthParam;
import com.drarenor.athena.auth.domain.QueryAuthParam;
import com.drarenor.athena.auth.metadata.domain.AuthorityPolicy;
import com.drarenor.athena.auth.metadata.domain.ResourceRole;
import com.drarenor.athena.auth.metadata.enums.AuthStatusEnum;
import com.drarenor.athena.auth.service.AuthApiService;
import com.drarenor.athena.auth.service.AuthService;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.utils.user.UserHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/auth")
public class AuthController {

    /**
     * Does all grant, removal, audit and query work; the controller only shapes parameters and
     * picks statuses before calling it.
     */
    @Autowired
    private AuthService authService;

    /**
     * Used only by the two permission-check endpoints at the end of the class.
     */
    @Autowired
    private AuthApiService authApiService;

    // The preset grants go through the proxy, so @FuncAuth checks each of them as it checks /grantAuth.
    @Lazy
    @Autowired
    private AuthController self;

    /**
     * Semicolon-separated list of application ids; a grant on any of them is repeated on
     * espCommon.
     */
    @Value("${espaction.bindapp}")
    private String bindApps;

    /**
     * Shared value that the callForPrivate header must equal before grantAuthForPrivate does
     * anything.
     */
    @Value("${auth.callForPrivate}")
    private String callForPrivateKey;

    /**
     * The check reads the role and application fields of the body, so the caller needs manager
     * rights on that role and application.
     */
    @PostMapping("/grantAuth")
    @FuncAuth(resourceType = "Var:GrantAuthParam#role", resourceId = "Var:GrantAuthParam#application", actions = ":mgr")
    public ResultBean grantAuth(@RequestBody GrantAuthParam grantAuthParam) {
        // Direct grants skip review, so the record is stored as PASSED rather than TO_AUDIT.
        grantAuthParam.setStatus(AuthStatusEnum.PASSED.toString());
        authService.grantAuth(grantAuthParam);
        // The setting is split again on every call, so a config change takes effect without new
        // state here. For example, "appA;appB" with application appB gives two grants: appB, then
        // espCommon.
        String[] bindAppList = bindApps.split(";");
        if (Arrays.asList(bindAppList).contains(grantAuthParam.getApplication())) {
            // This changes the caller's own object, so after the call its application reads
            // espCommon. prepareAuthData returns these same objects.
            grantAuthParam.setApplication("espCommon");
            grantAuthParam.setStatus(AuthStatusEnum.PASSED.toString());
            authService.grantAuth(grantAuthParam);
        }
        return ResultBean.success();
    }

    /**
     * operate "or" lets the call through if either check passes: manager of the application, or
     * manager of the role on the assignment.
     */
    @PostMapping("/grantAuthToAssignment")
    @FuncAuth4Assign(funcAuth = {@FuncAuth(resourceType = "application", resourceId = "Var:GrantAuthParam#application", actions = ":mgr"),@FuncAuth(resourceType = "Var:GrantAuthParam#role", resourceId = "Var:GrantAuthParam#assignment", actions = ":mgr")
    }, operate = "or")
    public ResultBean grantAuthToAssignment(@RequestBody GrantAuthParam grantAuthParam) {
        grantAuthParam.setStatus(AuthStatusEnum.PASSED.toString());
        authService.grantAuthToAssignment(grantAuthParam);
        return ResultBean.success();
    }

    @PostMapping("/grantAuthForPrivate")
    public ResultBean grantAuthForPrivate(@RequestBody GrantAuthParam grantAuthParam, @RequestHeader("callForPrivate") String callForPrivate) {
        // A mismatched header returns code -1 before any grant is written; this endpoint has no
        // @FuncAuth check.
        if (!callForPrivateKey.equals(callForPrivate)) {
            return ResultBean.fail(-1, "无权访问!");
        }
        grantAuthParam.setStatus(AuthStatusEnum.PASSED.toString());
        authService.grantAuth(grantAuthParam);
        String[] bindAppList = bindApps.split(";");
        if (Arrays.asList(bindAppList).contains(grantAuthParam.getApplication())) {
            grantAuthParam.setApplication("espCommon");
            grantAuthParam.setStatus(AuthStatusEnum.PASSED.toString());
            authService.grantAuth(grantAuthParam);
        }
        return ResultBean.success();
    }

    /**
     * The annotation checks only the first element of the body, through the JSON paths on index 0.
     */
    @PostMapping("/batchGrantAuth")
    @FuncAuth(resourceType = "Json:0#$[0].role", resourceId = "Json:0#$[0].application", actions = ":mgr")
    public ResultBean batchGrantAuth(@RequestBody List<GrantAuthParam> grantAuthParamList) {
        // Lists of more than 20 entries are rejected whole, and nothing is granted.
        if (grantAuthParamList.size() > 20) {
            return ResultBean.fail(-1, "一次授权的用户不能超过20个!");
        }
        // Starts at 1 because the annotation already covered element 0. The role text up to the
        // first colon is the resource type, so "tenant:super" on app X is checked as type "tenant"
        // with id X and action ":mgr". Every check runs before any grant is written.
        for (int i = 1; i < grantAuthParamList.size(); i++) {
            GrantAuthParam current = grantAuthParamList.get(i);
            authService.authVerificationSingleWithoutComb(StrUtil.subBefore(current.getRole(), ":", false), current.getApplication(), new String[]{":mgr"});
        }
        // Each entry gets the same PASSED status and espCommon mirroring as grantAuth.
        for (GrantAuthParam grantAuthParam: grantAuthParamList) {
            grantAuthParam.setStatus(AuthStatusEnum.PASSED.toString());
            authService.grantAuth(grantAuthParam);
            String[] bindAppList = bindApps.split(";");
            if (Arrays.asList(bindAppList).contains(grantAuthParam.getApplication())) {
                grantAuthParam.setApplication("espCommon");
                grantAuthParam.setStatus(AuthStatusEnum.PASSED.toString());
                authService.grantAuth(grantAuthParam);
            }
        }
        return ResultBean.success();
    }

    /**
     * Hands a tenant to another user: the manager check is on the tenant whose id is carried in
     * the application field.
     */
    @PostMapping("/transferAuth")
    @FuncAuth(resourceType = "tenant", resourceId = "Var:GrantAuthParam#application", actions = ":mgr")
    public ResultBean transferAuth(@RequestBody GrantAuthParam grantAuthParam) {
        // The status is left as the caller sent it, unlike the other grant endpoints.
        authService.grantAuth(grantAuthParam);
        authService.updateTenantCreator(grantAuthParam.getUserId());

        // 明确不保留授权时，移除当前用户原本的授权
        Boolean retainAuth = grantAuthParam.getRetainAuth();
        // Only an explicit false removes the caller's grant; null or true keeps it. The param is
        // reused with userId replaced by the current user, so the same role and application are
        // removed.
        if (null !=retainAuth && !retainAuth) {
            grantAuthParam.setUserId(UserHelper.getCurrentUser().getName());
            authService.removeAuth(grantAuthParam, true);
        }
        return ResultBean.success();
    }

    @PostMapping("/applyForAuth")
    public ResultBean applyForAuth(@RequestBody GrantAuthParam grantAuthParam) {
        // Requests are stored as TO_AUDIT, and auditAuth later settles them. No permission check
        // is needed to apply.
        grantAuthParam.setStatus(AuthStatusEnum.TO_AUDIT.toString());
        authService.applyForAuth(grantAuthParam);
        return ResultBean.success();
    }

    @PostMapping("/auditAuth")
    @FuncAuth(resourceType = "Var:GrantAuthParam#role", resourceId = "Var:GrantAuthParam#application", actions = ":mgr")
    public ResultBean auditAuth(@RequestBody GrantAuthParam grantAuthParam) {
        // Guarded like grantAuth, so only a manager of the requested role and application can
        // audit it.
        authService.auditAuth(grantAuthParam);
        return ResultBean.success();
    }

    @PostMapping("/removeAuth")
    @FuncAuth(resourceType = "Var:GrantAuthParam#role", resourceId = "Var:GrantAuthParam#application", actions = ":mgr")
    public ResultBean removeAuth(@RequestBody GrantAuthParam grantAuthParam) {
        authService.removeAuth(grantAuthParam, true);
        return ResultBean.success();
    }

    @PostMapping("/queryAuthPolicy")
    public ResultBean queryAuthPolicy(@RequestBody QueryAuthParam queryAuthParam) {
        List<AuthorityPolicy> policyList = authService.queryFuncAuthPolicy(queryAuthParam);
        return ResultBean.success(policyList);
    }

    @PostMapping("/queryDataAuthPolicy")
    public ResultBean queryDataAuthPolicy(@RequestBody QueryAuthParam queryAuthParam) {
        // Passes three fields one by one, unlike queryAuthPolicy, which hands the whole param to
        // the service.
        List<AuthorityPolicy> policyList = authService.queryDataAuthPolicy(queryAuthParam.getUserId(), queryAuthParam.getResourceType(), queryAuthParam.getResourceId());
        return ResultBean.success(policyList);
    }

    @GetMapping("/queryResourceRoleUser")
    public ResultBean queryResourceRoleUser(@RequestParam String resourceType, @RequestParam(required = false) String resourceId) {
        List<ResourceRole> tenantRoles = authService.queryResourceRoleUser(resourceType, resourceId);
        return ResultBean.success(tenantRoles);
    }

    @GetMapping("/queryAssignResourceRoleUser")
    public ResultBean queryAssignResourceRoleUser(@RequestParam String resourceType, @RequestParam(required = false) String resourceId, @RequestParam String assignId, @RequestParam String collection) {
        List<ResourceRole> tenantRoles = authService.queryAssignResourceRoleUser(resourceType, resourceId, assignId,collection);
        return ResultBean.success(tenantRoles);
    }

    @GetMapping("/queryNormalUsers")
    public ResultBean queryNormalUsers(@RequestParam String resourceType, @RequestParam(required = false) String resourceId) {
        List<Map<String, Object>> normalUsers = authService.queryNormalUsers(resourceType, resourceId);
        return ResultBean.success(normalUsers);
    }

    @GetMapping("/initAppMgr")
    public ResultBean initAppMgr() {
        authService.initAppMgr();
        return ResultBean.success();
    }

    @GetMapping("/prepareAuthData")
    public List prepareAuthData() {
        List<GrantAuthParam> list1 = presetAuth("C:\\Users\\user01\\Downloads\\预置数据-数据驱动模型驱动.xlsx");
        for (GrantAuthParam grantAuthParam : list1) {
            self.grantAuth(grantAuthParam);
        }
        List<GrantAuthParam> list2 = presetAuth("C:\\Users\\user01\\Downloads\\预置数据-敏捷数据.xlsx");
        for (GrantAuthParam grantAuthParam : list2) {
            self.grantAuth(grantAuthParam);
        }
        List<GrantAuthParam> list3 = presetAuth("C:\\Users\\user01\\Downloads\\预置数据-随心控.xlsx");
        for (GrantAuthParam grantAuthParam : list3) {
            self.grantAuth(grantAuthParam);
        }
        List<GrantAuthParam> list4 = presetAuth("C:\\Users\\user01\\Downloads\\预置数据-娜娜助理.xlsx");
        for (GrantAuthParam grantAuthParam : list4) {
            self.grantAuth(grantAuthParam);
        }

        return ListUtil.toList(list1, list2, list3, list4);
    }

    /**
     * Sheet 0 is skipped, and each later sheet is one tenant. Fixed zero-based rows feed fixed
     * roles: row 2 gives tenant:super, 5 and 6 give dataStandard mgr and actor, 7 and 8 give
     * result, 9 and 10 give publish. Each row's user cell is at column 3.
     */
    private List<GrantAuthParam> presetAuth(String pathname) {
        List<GrantAuthParam> list = new ArrayList<>();
        ExcelReader reader = ExcelUtil.getReader(pathname);
        List<String> sheetNames = reader.getSheetNames();
        for (int i = 1; i < sheetNames.size(); i++) {
            // 获取当前表格信息
            String tenantId = sheetNames.get(i);
            // The tenant id is everything after the first underscore: "x_T1" gives "T1", "a_b_c"
            // gives "b_c". A name with no underscore is used whole.
            if (tenantId.contains("_")) {
                tenantId=tenantId.substring(tenantId.indexOf("_")+1,tenantId.length());
            }
            // read(2, 2) returns just row 2, so each helper sees a one-row list and takes get(0).
            List<List<Object>> read = reader.setSheet(i).read(2, 2);
            list.addAll(setTenantSuper(read, tenantId));

            read = reader.setSheet(i).read(5, 5);
            list.addAll(setDataStandardMgr(read, tenantId));
            read = reader.setSheet(i).read(6, 6);
            list.addAll(setDataStandardActor(read, tenantId));

            read = reader.setSheet(i).read(7, 7);
            list.addAll(setResultMgr(read, tenantId));
            read = reader.setSheet(i).read(8, 8);
            list.addAll(setResultActor(read, tenantId));

            read = reader.setSheet(i).read(9, 9);
            list.addAll(setPublishMgr(read, tenantId));
            read = reader.setSheet(i).read(10, 10);
            list.addAll(setPublishActor(read, tenantId));

            // The column count is taken from the current sheet, and the loop starts at column 4.
            // Each such column is read again from the file by grantAppAuth.
            int columnCount = reader.setSheet(i).getColumnCount();
            if (columnCount > 3) {
                for (int j = 4; j < columnCount; j++) {
                    list.addAll(grantAppAuth(pathname, i, j));
                }
            }
        }
        // The reader is closed only after every sheet is read; grantAppAuth opens and closes its
        // own readers.
        reader.close();
        return list;
    }

    /**
     * The cell holds one user per line. Only non-blank lines containing the fixed domain text
     * become grants; they are trimmed, and the role is dataStandard:actor on the tenant.
     */
    private List<GrantAuthParam> setDataStandardActor(List<List<Object>> read, String tenantId) {
        List<GrantAuthParam> list = new ArrayList<>();
        String[] userIds = read.get(0).get(3).toString().split("\\n");
        for (String userId: userIds) {
            if (!StrUtil.isBlank(userId) && userId.contains("@company.example")) {
                GrantAuthParam grantAuthParam = new GrantAuthParam().setUserId(userId.trim()).setRole("dataStandard:actor").setApplication(tenantId);
                list.add(grantAuthParam);
            }
        }
        return list;
    }

    /**
     * Same cell parsing as setDataStandardActor, with role dataStandard:mgr.
     */
    private List<GrantAuthParam> setDataStandardMgr(List<List<Object>> read, String tenantId) {
        List<GrantAuthParam> list = new ArrayList<>();
        String[] userIds = read.get(0).get(3).toString().split("\\n");
        for (String userId: userIds) {
            if (!StrUtil.isBlank(userId) && userId.contains("@company.example")) {
                GrantAuthParam grantAuthParam = new GrantAuthParam().setUserId(userId.trim()).setRole("dataStandard:mgr").setApplication(tenantId);
                list.add(grantAuthParam);
            }
        }
        return list;
    }

    /**
     * Same cell parsing, with role result:actor.
     */
    private List<GrantAuthParam> setResultActor(List<List<Object>> read, String tenantId) {
        List<GrantAuthParam> list = new ArrayList<>();
        String[] userIds = read.get(0).get(3).toString().split("\\n");
        for (String userId: userIds) {
            if (!StrUtil.isBlank(userId) && userId.contains("@company.example")) {
                GrantAuthParam grantAuthParam = new GrantAuthParam().setUserId(userId.trim()).setRole("result:actor").setApplication(tenantId);
                list.add(grantAuthParam);
            }
        }
        return list;
    }

    /**
     * Same cell parsing, with role result:mgr.
     */
    private List<GrantAuthParam> setResultMgr(List<List<Object>> read, String tenantId) {
        List<GrantAuthParam> list = new ArrayList<>();
        String[] userIds = read.get(0).get(3).toString().split("\\n");
        for (String userId: userIds) {
            if (!StrUtil.isBlank(userId) && userId.contains("@company.example")) {
                GrantAuthParam grantAuthParam = new GrantAuthParam().setUserId(userId.trim()).setRole("result:mgr").setApplication(tenantId);
                list.add(grantAuthParam);
            }
        }
        return list;
    }

    /**
     * Same cell parsing, with role publish:actor.
     */
    private List<GrantAuthParam> setPublishActor(List<List<Object>> read, String tenantId) {
        List<GrantAuthParam> list = new ArrayList<>();
        String[] userIds = read.get(0).get(3).toString().split("\\n");
        for (String userId: userIds) {
            if (!StrUtil.isBlank(userId) && userId.contains("@company.example")) {
                GrantAuthParam grantAuthParam = new GrantAuthParam().setUserId(userId.trim()).setRole("publish:actor").setApplication(tenantId);
                list.add(grantAuthParam);
            }
        }
        return list;
    }

    /**
     * Same cell parsing, with role publish:mgr.
     */
    private List<GrantAuthParam> setPublishMgr(List<List<Object>> read, String tenantId) {
        List<GrantAuthParam> list = new ArrayList<>();
        String[] userIds = read.get(0).get(3).toString().split("\\n");
        for (String userId: userIds) {
            if (!StrUtil.isBlank(userId) && userId.contains("@company.example")) {
                GrantAuthParam grantAuthParam = new GrantAuthParam().setUserId(userId.trim()).setRole("publish:mgr").setApplication(tenantId);
                list.add(grantAuthParam);
            }
        }
        return list;
    }

    /**
     * Same cell parsing, with role tenant:super, which presetAuth takes from row 2.
     */
    private List<GrantAuthParam> setTenantSuper(List<List<Object>> read, String tenantId) {
        List<GrantAuthParam> list = new ArrayList<>();
        String[] userIds = read.get(0).get(3).toString().split("\\n");
        for (String userId: userIds) {
            if (!StrUtil.isBlank(userId) && userId.contains("@company.example")) {
                GrantAuthParam grantAuthParam = new GrantAuthParam().setUserId(userId.trim()).setRole("tenant:super").setApplication(tenantId);
                list.add(grantAuthParam);
            }
        }
        return list;
    }

    /**
     * Reads one column from row 0: cell 0 lists applications separated by "&", cell 3 lists
     * managers by line, and cell 4 lists actors by line. Every application gets the same managers
     * and actors.
     */
    private List<GrantAuthParam> grantAppAuth(String filePath, int sheetIndex, int columnIndex) {
        List<GrantAuthParam> list = new ArrayList<>();
        ExcelReader reader = ExcelUtil.getReader(new File(filePath)).setSheet(sheetIndex);
        List<Object> objects = reader.readColumn(columnIndex, 0);
        // The reader is closed right after the column read, because only the values in objects are
        // used.
        reader.close();
        String text = objects.get(0).toString();
        String[] applications = text.split("&");
        try {
            text = objects.get(3).toString();
        } catch (Exception e) {
            System.out.println();
        }
        List<String> appMgrs = new ArrayList<>();
        if (StrUtil.isNotBlank(text)) {
            appMgrs = ListUtil.toList(text.split("\\n"));
        }
        text = objects.get(4).toString();
        List<String> appActors = new ArrayList<>();
        if (StrUtil.isNotBlank(text)) {
            appActors = ListUtil.toList(text.split("\\n"));
        }
        // A user in both lists is removed from the actors and keeps only application:mgr. For
        // example, managers [a, b] and actors [b, c] give mgr to a and b and actor to c.
        Collection<String> intersection = CollUtil.intersection(appMgrs, appActors);
        if (intersection != null) {
            for (String s : intersection) {
                appActors.remove(s);
            }
        }
        // Grants come out application by application, managers before actors, so two applications
        // with two managers and one actor give five entries.
        for (String application : applications) {
            for (String appMgr : appMgrs) {
                // Uses the same blank and domain filter as the row helpers, and trims after the
                // test.
                if (!StrUtil.isBlank(appMgr) && appMgr.contains("@company.example")) {
                    GrantAuthParam grantAuthParam = new GrantAuthParam().setUserId(appMgr.trim()).setRole("application:mgr").setApplication(application);
                    list.add(grantAuthParam);
                }
            }
            for (String appActor: appActors) {
                if (!StrUtil.isBlank(appActor) && appActor.contains("@company.example")) {
                    GrantAuthParam grantAuthParam = new GrantAuthParam().setUserId(appActor.trim()).setRole("application:actor").setApplication(application);
                    list.add(grantAuthParam);
                }
            }
        }
        return list;
    }

    /**
     * batch verify user function permission
     * @param authBatchQuery need verify list
     * @return <id,true/false>
     */
    @PostMapping("/funcAuthBatch")
    public ResultBean<Map<String, Boolean>> funcAuthBatchVerify(@RequestBody AuthBatchQuery authBatchQuery) {
        // Any exception from the service is logged and turned into code -1 with its message, so
        // callers get a failed result and never an HTTP error from this method.
        try {
            Map<String, Boolean> re = authApiService.funcAuthVerifyBatch(authBatchQuery);
            return ResultBean.success(re);
        } catch (Exception e) {
            log.error("批量校验功能权限失败：", e);
            return ResultBean.fail(-1, e.getMessage());
        }
    }

    /**
     * verify user function permission
     * @param authQueryCondition verify item
     * @return true/false
     */
    @PostMapping("/funcAuth")
    public ResultBean<Boolean> funcAuthVerify(@RequestBody AuthQueryCondition authQueryCondition) {
        // Handles errors the same way as the batch check, for a single condition.
        try {
            Boolean re = authApiService.funcAuthVerifySingle(authQueryCondition);
            return ResultBean.success(re);
        } catch (Exception e) {
            log.error("校验功能权限失败：", e);
            return ResultBean.fail(-1, e.getMessage());
        }
    }
}
