/*
 * Checks a tenant's access to solutions through the CAC service. The solutions come either from
 * the preset data record "SolutionPermissionVerification", read as a JSON object with a "solution"
 * array, or from the caller. Every CAC call sends the configured appToken alongside the user's
 * token.
 */
package com.drarenor.athena.service.application.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.presetData.PresetDataMongoDao;
import com.drarenor.athena.http.CacServiceApiHelper;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.application.SolutionPermissionVerificationService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SolutionPermissionVerificationServiceImpl implements SolutionPermissionVerificationService {

    @Value("${rest-url.appToken}")
    private String appToken;

    @Autowired
    private PresetDataMongoDao presetDataMongoDao;

    @Autowired
    private CacServiceApiHelper cacServiceApiHelper;

    @Autowired
    private TenantService tenantService;

    @Override
    public List<Integer> getSolutionPermissionVerificationAppType(String token, String tenantId) {
        // Empty list, not null, when the preset record, its value or its "solution" array is
        // missing.
        List<Integer> appTypes = new ArrayList<>();
        PresetData presetData = presetDataMongoDao.selectOneByKey("SolutionPermissionVerification");
        if (presetData == null || presetData.getValue() == null) {
            return appTypes;
        }
        JSONArray solutions = JSONObject.parseObject(presetData.getValue()).getJSONArray("solution");
        if (solutions == null) {
            return appTypes;
        }
        for (Object item : solutions) {
            JSONObject solution = (JSONObject) item;
            // A null answer counts as the tenant lacking the solution. So the returned types are
            // those of solutions the tenant does not have.
            if (cacServiceApiHelper.judgeGoodCodeByTenant(token, appToken, tenantId, solution.getString("solutionCode")) == null) {
                appTypes.add(solution.getInteger("solutionType"));
            }
        }
        // Duplicates are removed in first-seen order: types [1, 2, 1] give [1, 2].
        return appTypes.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public void getSolutionPermissionVerification(List<JSONObject> solutions, String token) {
        // A null or empty list passes with no user lookup and no CAC call.
        if (CollectionUtils.isEmpty(solutions)) {
            return;
        }
        UserPO currentUser = UserHelper.getCurrentUser();
        if (currentUser == null) {
            throw new BusinessException("获取用户信息异常");
        }
        // The tenant comes from the token, not from the solutions.
        String tenantId = tenantService.getTenantByToken(token);
        for (JSONObject solution : solutions) {
            String solutionCode = solution.getString("solutionCode");
            // A single solution passing both checks is enough: the tenant has it and the current
            // user holds application auth for it. The first such solution ends the method.
            if (cacServiceApiHelper.judgeGoodCodeByTenant(token, appToken, tenantId, solutionCode) != null
                    && Boolean.TRUE.equals(cacServiceApiHelper.hasApplicationAuth(solutionCode, currentUser.getName(), token, tenantId))) {
                return;
            }
        }
        // Otherwise the error names every solution passed in, joined by commas, e.g. "A,B 未授权".
        throw new BusinessException(String.format("%s 未授权", solutions.stream().map(s -> s.getString("solutionName")).collect(Collectors.joining(","))));
    }
}
