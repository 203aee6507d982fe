/*
 * Collects the table names behind an application's page design models, read through the page
 * design DAO by service code and application code. Each model that has a named root model and is
 * not marked abandoned contributes its root name, then the names of its child models found by a
 * depth-first walk. With the category "system", the walk keeps only children flagged as system,
 * and it does not descend below a child it skips. The token and locale arguments are only checked
 * for being non-empty, and the result is a set, so a name that appears more than once is kept
 * once.
 */
package com.drarenor.athena.service.dataEntry.impl;

import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.service.dataEntry.DataEntryServiceV2;
import com.drarenor.athena.service.esp.ESPService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class DataEntryServiceImplV2 implements DataEntryServiceV2 {
    private static final String HOST_PROD = "athena-lcdp";

    private static final String HOST_VERSION = "1.0";

    private static final String HOST_ID = "adp";

    /**
     * ESP接口getESIServiceMetaContext
     * dap.commons.eai.metadata.get(该 ESP 服务获取 ESP 对接数据)
     */
    private static final String SERVICE_NAME = "dap.commons.eai.metadata.get";

    private static final String COLLECTION_NAME = "pageDesignModel";

    private static final String CATEGORY_SYSTEM = "system";

    @Autowired
    private TenantService tenantService;

    @Autowired
    private ESPService espService;

    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;
    
    @Autowired
    private ModuleConfig moduleConfig;


    /**
     * 根据appCode获取资料数据源表名
     *
     * @param appCode   应用Code
     */
    @Override
    public Set<String> queryTableNamesByAppCode(String appCode, String token, String locale, String category,String serviceCode) {
        // All three of appCode, token and locale must be non-empty, or the result is the shared
        // immutable empty set, which callers must not add to.
        if (StringUtils.isEmpty(appCode) || StringUtils.isEmpty(token) || StringUtils.isEmpty(locale)) {
            return Collections.EMPTY_SET;
        }

        // 资料表名
        Set<String> tableNames = new HashSet<>();

        //从页面设计模型获取表名
        Set<String> pageDesignTableNames = tableNamesFromPageDesignModel(appCode,category,serviceCode);
        log.info("pageDesignTableNames:{}",pageDesignTableNames);
        // Copying into a new HashSet gives the caller a set it can change, even when the helper
        // returned the immutable empty set.
        tableNames.addAll(pageDesignTableNames);

        return tableNames;
    }

    @Override
    public Set<String> queryEspTableNamesByAppCode(String appCode, String token, String locale, String category, String serviceCode,String code) {
        return null;
    }

    private Set<String> tableNamesFromEsp(String appCode, String token, String locale, String serviceCode,String code) {
        return null;
    }

    private void generateHeaders(Map<String, String> headers, String tenantId, String token, String appToken, String serviceCode) {
        headers.put("digi-middleware-auth-app", appToken);
        headers.put("token", token);
        headers.put("Content-Type", "application/json");
        headers.put("digi-type", "sync");

        // 3：“digi-host” header内容
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String formatTime = sdf.format(date);
        Map<String, String> headMapDigi_Host = new HashMap<String, String>();
        headMapDigi_Host.put("prod", "Athena");
        headMapDigi_Host.put("ver", "1.0");
        headMapDigi_Host.put("lang", "zh_CN");
        headMapDigi_Host.put("timestamp", formatTime);
        headMapDigi_Host.put("ip", "");
        headMapDigi_Host.put("eoc_acct", "athena");
        headMapDigi_Host.put("acct", "athena");

        headers.put("digi-host", JsonUtil.toJsonString(headMapDigi_Host));

        // Service Header 内部封装
        Map<String, String> headMapDigi_Service = new HashMap<String, String>();
        headMapDigi_Service.put("prod", serviceCode);
        headMapDigi_Service.put("uid", serviceCode);
        headMapDigi_Service.put("tenant_id", tenantId);
        headMapDigi_Service.put("name", SERVICE_NAME);

        headers.put("digi-service", JsonUtil.toJsonString(headMapDigi_Service));

        // 4：对以上两个header进行MD5摘要，
        String fileMD5 = DigestUtils.md5Hex(JsonUtil.toJsonString(headMapDigi_Host) + JsonUtil.toJsonString(headMapDigi_Service));
        headers.put("digi-key", fileMD5);
    }

    /**
     * athena-lcdp数据源
     *
     * @param appCode
     * @return
     */
    private Set<String> tableNamesFromPageDesignModel(String appCode, String category,String serviceCode) {
        // Repeats the appCode check so this helper also works when called on its own.
        if (StringUtils.isEmpty(appCode)) {
            return Collections.EMPTY_SET;
        }
        //从page-design服务mysql查询
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryByApplicationAndServiceCodeFromMysql(serviceCode, appCode,false,false);
        // A null or empty query result gives the immutable empty set rather than a new one.
        if (CollectionUtils.isEmpty(pageDesignModels)) {
            return Collections.EMPTY_SET;
        }
        Set<String> tableNames = new HashSet<>();
        pageDesignModels.forEach(pageDesignModel -> {
            // Models with no root model or a blank root name are skipped before the abandon check,
            // and so are those whose abandon flag equals 1; a null flag counts as not abandoned.
            if (Objects.isNull(pageDesignModel.getModel()) || StringUtils.isEmpty(pageDesignModel.getModel().getName())) {
                return;
            }
            // 过滤掉已放弃的页面设计
            if(pageDesignModel.getAbandon() != null && pageDesignModel.getAbandon() == 1){
                return;
            }

            //没有children也要以自身命名进行加入
            tableNames.add(pageDesignModel.getModel().getName());

            // The root name was added above whatever the category, so the system filter applies
            // only to children, never to the root table.
            List<Model> childrens = pageDesignModel.getModel().getChildren();
            if (!CollectionUtils.isEmpty(childrens)) {
                getModelTableNames(childrens, tableNames, category);
            }
        });
        return tableNames;
    }

    /**
     * Adds names into the set it is given and returns that same set. Example: a tree A(system) →
     * B(not system) → C(system) gives {A, C}... no: with category "system" it gives {A}, because
     * skipping B also skips C beneath it; with any other category it gives {A, B, C}.
     */
    private Set<String> getModelTableNames(List<Model> childrens, Set<String> resultList, String category) {
        for (Model children : childrens) {

            // The constant is on the left of equals, so a null category means no filtering.
            if (CATEGORY_SYSTEM.equals(category)){
                Boolean isSystem = children.getIsSystem();
                // 系统规划，只取system
                if(!isSystem){
                    continue;
                }
            }

            // Names repeated across models or levels collapse into a single entry in the set.
            String name = children.getName();
            resultList.add(name);
            List<Model> childrenList = children.getChildren();
            if(!CollectionUtils.isEmpty(childrenList)){
                getModelTableNames(childrenList,resultList,category);
            }
        }
        return resultList;
    }
}
