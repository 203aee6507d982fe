/*
 * Manages word dictionary entries: creating, editing, paging, validity updates, deletion checks,
 * standard marking and auditing, Excel export and an external paged query. Rows belong to a
 * tenant, but callers whose team is an inner ISV team are scoped by the set of inner ISV team ids,
 * so each lookup first resolves tenant and team from an IAM token. The audit status values "1",
 * "2" and "3" are set by add, update, changeToStandard and audit, and other methods read the pair
 * standard "Y" with audit "3" to protect rows from validity changes and deletion. Most reads go to
 * the local mapper, while queryByPageV2 reads elements and dictionaries from the data center API.
 */
package com.drarenor.athena.service.datastandard.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.domain.datastandard.UpdateValidReq;
import com.drarenor.athena.domain.datastandard.UpdateValidStandardDto;
import com.drarenor.athena.domain.datastandard.WordDictionaryCheckExistResp;
import com.drarenor.athena.domain.datastandard.WordDictionaryManageRequest;
import com.drarenor.athena.domain.datastandard.WordDictionaryQueryParam;
import com.drarenor.athena.dto.datastandard.WordDictionaryExportReqDto;
import com.drarenor.athena.dto.datastandard.WordDictionaryExportResDto;
import com.drarenor.athena.dto.dictionary.WordDictionaryManageResDto;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.dataCenter.DataCenterApiHelper;
import com.drarenor.athena.http.dataCenter.dto.DataElementDto;
import com.drarenor.athena.http.dataCenter.dto.DataElementReqDto;
import com.drarenor.athena.http.dataCenter.dto.DictManagementDto;
import com.drarenor.athena.http.dataCenter.dto.DictManagementReqDto;
import com.drarenor.athena.http.dataCenter.dto.PaginationResDto;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.mysql.domain.datastandard.WordDictionaryManagePO;
import com.drarenor.athena.mysql.repository.WordDictionaryManageMapper;
import com.drarenor.athena.service.datastandard.DataStandardHelper;
import com.drarenor.athena.service.datastandard.WordDictionaryService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.SqlSpecialCharUtil;
import com.drarenor.athena.utils.datastandard.AuthQueryUtil;
import com.drarenor.athena.utils.excel.ExcelBean;
import com.drarenor.athena.utils.user.UserHelper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Log4j2
@SuppressWarnings("all")
public class WordDictionaryServiceImpl implements WordDictionaryService {

    /**
     * Resolves the tenant id from a token, and in audit the tenant info whose "name" becomes the
     * editor.
     */
    @Autowired
    private TenantService tenantService;

    @Autowired
    private WordDictionaryManageMapper wordDictionaryManageMapper;

    /**
     * Used only by the export, to compute the hasAuth flag.
     */
    @Autowired
    private AuthQueryUtil authQueryUtil;

    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    /**
     * Used only by queryByPageV2, which reads from the data center instead of the local table.
     */
    @Autowired
    private DataCenterApiHelper dataCenterApiHelper;

    @Override
    public List<WordDictionaryManagePO> add(List<WordDictionaryManageRequest> requestList, String token) {
        // The tenant comes from the token argument, while the team id and the team stamped by
        // getPos come from the thread's IAM token.
        String userName = UserHelper.getCurrentUser().getNickName();
        String tenantId = tenantService.getTenantByToken(token);
        String tenantTeamId = iamServiceApiHelper.getTenantTeamId(CurThreadInfoUtils.getIamToken());

        List<String> dataNames = requestList.stream()
                .map(req -> req.getDataName())
                .collect(Collectors.toList());

        // With find on "^\\d", only a name that starts with a digit is rejected: "1abc" throws,
        // "abc_1" passes. Each dataName must be non-null, or matcher throws a
        // NullPointerException.
        Pattern pattern = Pattern.compile("^\\d");
        for (String dataName : dataNames) {
            if(pattern.matcher(dataName).find()){
                throw new BusinessException("词汇编号必须由英文小写字母、数字和下划线组成，但不能以数字开头,词汇编号："+dataName);
            }
        }
        // Inner ISV callers check for duplicates across all inner ISV teams, and other callers
        // only within their tenant.
        boolean innerIsv = DataStandardHelper.isInnerIsv(tenantTeamId);
        List<WordDictionaryManagePO> wordDictionaryManagePOList;
        QueryWrapper<WordDictionaryManagePO> queryWrapper = new QueryWrapper<>();
        if(innerIsv) {
            wordDictionaryManagePOList = wordDictionaryManageMapper.selectList(queryWrapper.in("team_id", DataStandardHelper.getInnerIsvTeamId()).in("data_name", dataNames));
        }else {
            wordDictionaryManagePOList = wordDictionaryManageMapper.selectList(queryWrapper.eq("tenant_id", tenantId).in("data_name", dataNames));
        }
        // Any clash rejects the whole batch before anything is inserted.
        if(!CollectionUtils.isEmpty(wordDictionaryManagePOList) && wordDictionaryManagePOList.size()>0){
            List<String> repeatNames=wordDictionaryManagePOList.stream().map(po -> po.getDataName()).collect(Collectors.toList());
            StringBuilder sb=new StringBuilder();
            for(String temp:repeatNames){
                sb.append(temp+",");
            }

            throw new BusinessException("编号已存在，请重新输入");
        }

        // A null tenant here would leave each PO with whatever tenantId the request carried, since
        // getPos only stamps a non-empty value.
        List<WordDictionaryManagePO> pos = getPos(requestList, tenantId, userName);

        // A new standard entry starts at audit status "2", and any other standard value, including
        // null, starts at "1".
        for (WordDictionaryManagePO po : pos) {
            String standard = po.getStandard();
            if("Y".equals(standard)){
                po.setAuditStatus("2");
            }else {
                po.setAuditStatus("1");
            }
        }
        try {
            wordDictionaryManageMapper.addBatch(pos);
        } catch (DuplicateKeyException e){
            log.error("save word dictionary error", e);
            throw new BusinessException("编号已存在，请重新输入");
        } catch (Exception e) {
            log.error("save word dictionary error", e);
            throw new BusinessException("词汇字典新增异常");
        }
        List<WordDictionaryManagePO> wordDictionaryManagePOResultList = wordDictionaryManageMapper.selectList(queryWrapper.eq("tenant_id", tenantId).in("data_name", dataNames));
        return wordDictionaryManagePOResultList;

    }

    @Override
    public void update(WordDictionaryManageRequest request, String token) {
        // The entry is located by data name rather than id, using the same scope rule as add.
        String dataName = request.getDataName();
        String userName = UserHelper.getCurrentUser().getNickName();
        String tenantId = tenantService.getTenantByToken(token);
        String teamId = iamServiceApiHelper.getTenantTeamId(token);

        boolean innerIsv = DataStandardHelper.isInnerIsv(teamId);
        WordDictionaryManagePO wordDictionaryManagePo = null;
        if(innerIsv) {
            wordDictionaryManagePo = (WordDictionaryManagePO) wordDictionaryManageMapper.selectOne(new QueryWrapper<WordDictionaryManagePO>().eq("data_name", dataName)
                    .in("team_id", DataStandardHelper.getInnerIsvTeamId()));
        }else {
            wordDictionaryManagePo = (WordDictionaryManagePO) wordDictionaryManageMapper.selectOne(new QueryWrapper<WordDictionaryManagePO>().eq("data_name", dataName)
                    .eq("tenant_id", tenantId));
        }

        // selectOne in MyBatis-Plus throws if more than one row matches, so at most one row per
        // name is expected in scope.
        if (Objects.isNull(wordDictionaryManagePo)) {
            throw new BusinessException("This wordDictionary does not exist");
        }

        // Saved before copyProperties, because Spring's copy also transfers null request values
        // and would overwrite them.
        String oldStandard = wordDictionaryManagePo.getStandard();
        String oldAuditStatus = wordDictionaryManagePo.getAuditStatus();
        BeanUtils.copyProperties(request, wordDictionaryManagePo);
        wordDictionaryManagePo.setEditBy(userName);
        wordDictionaryManagePo.setEditTime(new Date());
        //旧的是"标准文件",而且"审核状态为通过的",设置为未审核
        String standard = wordDictionaryManagePo.getStandard();
        if("Y".equals(oldStandard) && "3".equals(oldAuditStatus)){
            wordDictionaryManagePo.setAuditStatus("2");
        }

        // As in add, the final status follows the new standard flag: "Y" becomes "2", anything
        // else "1".
        if("Y".equals(standard)){
            wordDictionaryManagePo.setAuditStatus("2");
        }else {
            wordDictionaryManagePo.setAuditStatus("1");
        }

        wordDictionaryManageMapper.updateById(wordDictionaryManagePo);
    }

    @Override
    public IPage<Map> queryByPage(WordDictionaryQueryParam wordDictionaryQueryParam) {
        String auditStatus = wordDictionaryQueryParam.getAuditStatus();
        long pageNum = wordDictionaryQueryParam.getPageNum();
        long pageSize = wordDictionaryQueryParam.getPageSize();
        String sourcePage=wordDictionaryQueryParam.getSourcePage();
        String keyword=wordDictionaryQueryParam.getKeyword();
        String standard=wordDictionaryQueryParam.getStandard();
        // The query methods of the mapper fill this page object, so pageNum and pageSize decide
        // the slice returned.
        Page<WordDictionaryManagePO> page = new Page<>(pageNum, pageSize);
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        String teamId = iamServiceApiHelper.getTenantTeamId(CurThreadInfoUtils.getIamToken());
        boolean innerIsv = DataStandardHelper.isInnerIsv(teamId);
        IPage<Map> wordDictionaryManagePOIPage ;
        // Blank keywords are passed through unchanged, and non-blank ones go through
        // SqlSpecialCharUtil before reaching the mapper.
        if(StrUtil.isNotBlank(keyword)){
            keyword = SqlSpecialCharUtil.escapeSqlSpecialChar(keyword);
        }
        // The "modelDriven" source page ignores the caller's auditStatus and standard filters and
        // passes a fixed status "3".
        if("modelDriven".equals(sourcePage)) {
            if (innerIsv) {
                wordDictionaryManagePOIPage = wordDictionaryManageMapper.queryModelDrivenInnerISV(page, DataStandardHelper.getInnerIsvTeamId(),"3",keyword);
            } else {
                wordDictionaryManagePOIPage = wordDictionaryManageMapper.queryModelDrivenOuterISV(page, tenantId,DataStandardHelper.getInnerIsvTeamId(),"3",keyword);
            }
        }else {
            if (innerIsv) {
                wordDictionaryManagePOIPage = wordDictionaryManageMapper.queryInnerISV(page, DataStandardHelper.getInnerIsvTeamId(), keyword,auditStatus,standard);
            } else {
                wordDictionaryManagePOIPage = wordDictionaryManageMapper.queryOuterISV(page, tenantId,DataStandardHelper.getInnerIsvTeamId(),auditStatus,keyword,standard);
            }
        }
        return wordDictionaryManagePOIPage;
    }

    @Override
    public Map<String, Object> updateValid(UpdateValidReq request, String token) {
        String userName = UserHelper.getCurrentUser().getNickName();
        // The three lists split the request into ids that are updated, ids left as referenced, and
        // ids that belong to passed standard rows.
        List<UpdateValidStandardDto> referenced = new ArrayList<>();
        List<UpdateValidStandardDto> ables = new ArrayList<>();
        List<UpdateValidStandardDto> passedStandard = new ArrayList<>();
        // Starts empty so the contains check below works when no passed standard rows exist.
        Set<Long> collect = new HashSet<>();
        List<Long> ids = request.getUpdateValidList().stream().map(UpdateValidStandardDto::getId).collect(Collectors.toList());
        // 先查询是否存在
        List<WordDictionaryManagePO> updateValidReqList = wordDictionaryManageMapper.selectList(new QueryWrapper<WordDictionaryManagePO>().in("id", ids));

        // 把库中数据的租户id回填到请求数据中
        if (CollUtil.isNotEmpty(updateValidReqList)){
            // Copies each stored row's tenantId onto the matching request DTO, and getPos later
            // copies that value into the PO because it is called with a null tenant. The break
            // means only the first DTO with a given id is filled.
            for ( WordDictionaryManagePO wordDictionaryManagePO : updateValidReqList){
                Long id = wordDictionaryManagePO.getId();
                for(UpdateValidStandardDto dto : request.getUpdateValidList()){
                    Long requestId = dto.getId();
                    // Each request DTO must carry a non-null id, or equals throws.
                    if (requestId.equals(id)){
                        dto.setTenantId(wordDictionaryManagePO.getTenantId());
                        break;
                    }
                }
            }
        }

        // removeReferencedIds returns the same list object when it is non-empty, so ableIds and
        // ids are one list and the removeIf below also changes ids.
        List<Long> ableIds = removeReferencedIds(ids);

        // Rows that are standard "Y" and audit "3" may not change validity. For request ids [1, 2,
        // 3] where only 2 is such a row, ableIds becomes [1, 3].
        List<WordDictionaryManagePO> passedStandardDataList = wordDictionaryManageMapper.selectList(new QueryWrapper<WordDictionaryManagePO>()
                .eq("standard", "Y")
                .eq("audit_status", "3")
                .in("id", ids));
        if(CollUtil.isNotEmpty(passedStandardDataList)){
            collect = passedStandardDataList.stream().map(item -> item.getId()).collect(Collectors.toSet());
            Set<Long> finalCollect = collect;
            ableIds.removeIf(item -> finalCollect.contains(item));
        }

        // The order of the checks decides the bucket: updatable first, then passed standard, and
        // any id left over is reported as referenced.
        for(UpdateValidStandardDto dto : request.getUpdateValidList()) {
            // 判断ableIds 是否为空或者空集合 且是否包含改id的
            if(CollUtil.isNotEmpty(ableIds) && ableIds.contains(dto.getId())){
                ables.add(dto);
            }else if(collect.contains(dto.getId())){
                passedStandard.add(dto);
            } else {
                referenced.add(dto);
            }
        }
        if(!CollectionUtils.isEmpty(ables)){
            // getPos also stamps the editor, the times and the caller's team id on each PO.
            List<WordDictionaryManagePO> pos = getPos(ables, null, userName);
            wordDictionaryManageMapper.updateBatch(pos);
        }

        // The callers receive the request DTOs themselves, grouped under "success", "referenced"
        // and "passedStandard".
        Map<String, Object> result = new HashMap<>();
        result.put("success", ables);
        result.put("referenced", referenced);
        result.put("passedStandard", passedStandard);
        return result;
    }

    @Override
    public Map<String, Object> batchDelete(List<Long> ids, String token) {
        // A copy is needed because removeReferencedIds may return the ids list itself. Without it,
        // removeAll would empty referencedIds. A null ids yields two empty lists and no delete.
        List<Long> referencedIds = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
        List<Long> delAbles = removeReferencedIds(ids);
        referencedIds.removeAll(delAbles);
        if(!CollectionUtils.isEmpty(delAbles)){
            QueryWrapper<WordDictionaryManagePO> queryWrapper = new QueryWrapper<WordDictionaryManagePO>().in("id", delAbles);
            // If any candidate is a passed standard row, the whole call fails and lists their
            // names, so nothing is deleted.
            queryWrapper.eq("standard", "Y").eq("audit_status", "3");
            List<WordDictionaryManagePO> passedStandardDataList = wordDictionaryManageMapper.selectList(queryWrapper);
            if (CollUtil.isNotEmpty(passedStandardDataList)){
                List<String> collect = passedStandardDataList.stream().map(item -> item.getDataName()).collect(Collectors.toList());
                throw new BusinessException(String.join(",", collect) + "是审核通过的标准数据，不允许删除！");
            }

            // A fresh wrapper is built because the previous one still carries the standard and
            // audit filters, and it adds the tenant or inner ISV team scope.
            queryWrapper = new QueryWrapper<WordDictionaryManagePO>().in("id", delAbles);
            if (DataStandardHelper.isInnerIsv(iamServiceApiHelper.getTenantTeamId(token))) {
                queryWrapper.in("team_id", DataStandardHelper.getInnerIsvTeamId());
            } else {
                queryWrapper.eq("tenant_id", tenantService.getTenantByToken(token));
            }
            wordDictionaryManageMapper.delete(queryWrapper);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("success", delAbles);
        result.put("referenced", referencedIds);
        return result;
    }

    @Override
    public Map<String, Object> disableCheck(List<Map<String, String>> dataNames, String token) {
        Map<String, Object> result = new HashMap<>();
        String tenantId = tenantService.getTenantByToken(token);
        // 要禁用的数据id
        List<Long> idList = new ArrayList<>();
        // 禁用时分为两种数据，其中一种是非自己租户下的数据
        List<Long> nonTenant = new ArrayList<>();
        // 记录所有数据id
        List<Long> total = new ArrayList<>();
        for(Map<String, String> data : dataNames){
            idList.add(Long.valueOf(data.get("id")));
            total.add(Long.valueOf(data.get("id")));
            // 某些数据不是自己租户内的数据，则不能进行禁用操作
            if(!StringUtils.equals(tenantId, String.valueOf(data.get("tenantId")))){
                nonTenant.add(Long.valueOf(data.get("id")));
            }
        }

        idList.removeAll(nonTenant);
        //过滤掉已经被引用的,剩下的是没有被引用的词条id
        List<Long> ableIds = removeReferencedIds(idList);
        List<String> ables = new ArrayList<>();
        List<String> referenced = new ArrayList<>();
        // 非当前租户的数据
        List<String> nonTenantDataNames = new ArrayList<>();
        // 被引用的 = 全部数据 - 可以关闭的 - 非当前租户的
        total.removeAll(ableIds);
        total.removeAll(nonTenant);

        // Ids are matched back to the input maps so the response carries data names rather than
        // ids, and duplicated input ids are listed once per occurrence.
        for(Map<String, String> e : dataNames){
            if(!CollectionUtils.isEmpty(ableIds) && ableIds.contains(Long.valueOf(e.get("id")))){
                ables.add(e.get("dataName"));
            }
            if(!CollectionUtils.isEmpty(total) && total.contains(Long.valueOf(e.get("id")))){
                referenced.add(e.get("dataName"));
            }
            if (!CollectionUtils.isEmpty(nonTenant) && nonTenant.contains(Long.valueOf(e.get("id")))){
                nonTenantDataNames.add(e.get("dataName"));
            }
        }
        result.put("success", ables);
        result.put("referenced", referenced);
        result.put("nonTenant", nonTenantDataNames);
        return result;
    }

    @Override
    public void updateStandard(List<UpdateValidStandardDto> requestList, String token) {
        String userName = UserHelper.getCurrentUser().getNickName();
        // An empty tenant string counts as empty in getPos, so each PO keeps any tenantId copied
        // from its DTO instead of getting a new one.
        List<WordDictionaryManagePO> pos = getPos(requestList, "", userName);
        wordDictionaryManageMapper.updateBatch(pos);
    }

    @Override
    public WordDictionaryCheckExistResp checkExist(String dataName, String token) {
        String tenantId = tenantService.getTenantByToken(token);

        // Unlike add, this check is always tenant-scoped, even for inner ISV callers. The flag is
        // "1" when the name exists and "0" otherwise.
        WordDictionaryManagePO wordDictionaryManagePo = (WordDictionaryManagePO) wordDictionaryManageMapper.selectOne(new QueryWrapper<WordDictionaryManagePO>().eq("data_name", dataName)
                .eq("tenant_id", tenantId));
        WordDictionaryCheckExistResp wordDictionaryCheckExistResp = new WordDictionaryCheckExistResp();
        if (Objects.isNull(wordDictionaryManagePo)) {
            wordDictionaryCheckExistResp.setDataNameExistFlag("0");
            return wordDictionaryCheckExistResp;
        }
        wordDictionaryCheckExistResp.setDataNameExistFlag("1");
        return wordDictionaryCheckExistResp;
    }

    @Override
    public ExcelBean queryExportData(WordDictionaryExportReqDto wordDictionaryExportReqDto) {
        // 查询当前登陆人的租户
        String token = CurThreadInfoUtils.getIamToken();

        String name = UserHelper.getCurrentUser().getName();

        String tenantId = tenantService.getTenantByToken(token);

        // The tenant, escaped keyword and hasAuth are set on the export DTO, while the rows below
        // come from queryByPage, which resolves its own tenant and scope.
        wordDictionaryExportReqDto.setTenantId(tenantId);

        String rawKeyword = wordDictionaryExportReqDto.getKeyword();
        if(StringUtils.isNotEmpty(wordDictionaryExportReqDto.getKeyword())){
            wordDictionaryExportReqDto.setKeyword(SqlSpecialCharUtil.escapeSqlSpecialChar(wordDictionaryExportReqDto.getKeyword()));
        }
        boolean hasAuth = authQueryUtil.authQuery(tenantId, name);
        wordDictionaryExportReqDto.setHasAuth(hasAuth?1:0);
        List<String[]> resList = new ArrayList<>();

        // The row list is attached before it is filled, and the page loop adds to this same list.
        ExcelBean excelBean = new ExcelBean();
        excelBean.setFirstRowName(WordDictionaryExportResDto.getFirstRowName());
        excelBean.setExcelName("辞汇字典");
        excelBean.setSheetName("sheet1");
        excelBean.setRowData(resList);

        WordDictionaryQueryParam wordDictionaryQueryParam = new WordDictionaryQueryParam();
        // The raw keyword is passed on because queryByPage escapes it itself, so passing the
        // escaped value would escape it twice.
        wordDictionaryQueryParam.setKeyword(rawKeyword);
        wordDictionaryQueryParam.setStandard(wordDictionaryExportReqDto.getStandard());
        wordDictionaryQueryParam.setAuditStatus(wordDictionaryExportReqDto.getAuditStatus());

        ObjectMapper mapper=new ObjectMapper();
        // Records are column maps that can hold keys the export DTO lacks, and ignoring unknown
        // properties keeps convertValue from failing on them.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // At most 40 pages of 500 rows are read, so at most 20,000 rows are exported. The loop
        // stops at the first empty page.
        for (int page=1;page<=40;page++){
            wordDictionaryQueryParam.setPageNum(page);
            wordDictionaryQueryParam.setPageSize(500L);
            IPage<Map> mapIPage = this.queryByPage(wordDictionaryQueryParam);
            List<Map> records = mapIPage.getRecords();
            if (CollUtil.isEmpty(records)) {
                break;
            }

            for(Map record:records){
                // The two time keys are removed so they are not mapped into the export DTO.
                record.remove("createTime");
                record.remove("editTime");
                WordDictionaryExportResDto wordDictionary = mapper.convertValue(record, WordDictionaryExportResDto.class);

                resList.add(wordDictionary.convertStringArr());
            }

        }

        return excelBean;
    }

    @Override
    public Map<String, Object> foreignQueryByPage(String keyword, long pageNum, long pageSize,String standard,String sourcePage,String serviceCode) {
        /**
         * queryResult 队列
         * total 数量
         */

        if(StringUtils.isNotEmpty(keyword)){
            keyword = SqlSpecialCharUtil.escapeSqlSpecialChar(keyword);
        }

        Map<String,Object> columMap = new HashMap<>();
        columMap.put("keyword",keyword);
        columMap.put("sourcePage",sourcePage);
        // The standard filter is added only when given, and no tenant key is added, so the mapper
        // query has no tenant filter from this map.
        if(StringUtils.isNotEmpty(standard)){
            columMap.put("standard",standard);
        }
        // 对外查询固定视为有权限
        columMap.put("hasAuth",1);
        // The "pageNum" key holds a row offset, not a page number: page 3 with size 20 gives 60.
        columMap.put("pageNum",(pageNum-1)*pageSize);
        columMap.put("pageSize",pageSize);


        List<Map<String,Object>> maps = wordDictionaryManageMapper.selectWordDictionaryPage(columMap);

        Map<String,Object> result = new HashMap<>();
        result.put("queryResult",maps);
        // The total comes from a separate count query that uses the same parameter map as the page
        // query.
        result.put("total",wordDictionaryManageMapper.selectCountNum(columMap));

        return result;
    }

    @Override
    public List<Map<String, Object>> queryByDataName(List<String> dataNameList) {
        return wordDictionaryManageMapper.queryByDataName(dataNameList);
    }

    @Override
    public void changeToStandard(List<Long> ids) {
        QueryWrapper<WordDictionaryManagePO> queryWrapper = new QueryWrapper<>();
        // The rows are loaded by id alone, with no tenant or team scope, and each is written with
        // its own updateById call.
        List<WordDictionaryManagePO> wordDictionaryManagePOList = wordDictionaryManageMapper.selectList(queryWrapper.in("id", ids));

        for (WordDictionaryManagePO wordDictionaryManagePO : wordDictionaryManagePOList) {
            // 标准词汇
            wordDictionaryManagePO.setStandard("Y");
            // Setting "Y" with "2" puts the entry back into the audit queue handled by audit.
            wordDictionaryManagePO.setAuditStatus("2");
            wordDictionaryManagePO.setEditTime(new Date());
            wordDictionaryManagePO.setEditBy(UserHelper.getCurrentUser().getNickName());
            wordDictionaryManageMapper.updateById(wordDictionaryManagePO);
        }

    }

    @Override
    public void audit(String type, List<Long> ids) {
        JSONObject responseObj = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
        // The editor recorded here is the "name" field of the tenant info, unlike the user
        // nickname used by the other writes.
        String name = responseObj.getString("name");
        QueryWrapper<WordDictionaryManagePO> queryWrapper = new QueryWrapper<>();

        List<WordDictionaryManagePO> wordDictionaryManagePOList = wordDictionaryManageMapper.selectList(queryWrapper.in("id", ids));

        // "pass" moves rows to "3" and keeps their standard flag. Any other type, including null,
        // moves them to "1" and sets standard to "N".
        if ("pass".equals(type)) {
            for (WordDictionaryManagePO wordDictionaryManagePO : wordDictionaryManagePOList) {
                wordDictionaryManagePO.setAuditStatus("3");
                wordDictionaryManagePO.setEditTime(new Date());
                wordDictionaryManagePO.setEditBy(name);
                wordDictionaryManageMapper.updateById(wordDictionaryManagePO);
            }
        } else {
            for (WordDictionaryManagePO wordDictionaryManagePO : wordDictionaryManagePOList) {
                wordDictionaryManagePO.setAuditStatus("1");
                // 未通过就不是标准词汇了。
                wordDictionaryManagePO.setStandard("N");
                wordDictionaryManagePO.setEditTime(new Date());
                wordDictionaryManagePO.setEditBy(name);
                wordDictionaryManageMapper.updateById(wordDictionaryManagePO);
            }
        }

    }

    /**
     *  查询词库的列表
     */
    @Override
    public IPage<WordDictionaryManageResDto> queryByPageV2(WordDictionaryQueryParam wordDictionaryQueryParam) {
        DataElementReqDto dataElementReqDto = new DataElementReqDto();
        String keyword = wordDictionaryQueryParam.getKeyword();
        dataElementReqDto.setName(keyword);
        // The tenant sent to the data center is the tenant sid of the current token, not the id
        // from tenantService.
        dataElementReqDto.setTenantId(CurThreadInfoUtils.getCurTokenTenant().getTenantSid());
        dataElementReqDto.setPageNum(wordDictionaryQueryParam.getPageNum());
        dataElementReqDto.setPageSize(wordDictionaryQueryParam.getPageSize());
        dataElementReqDto.setSystemIdList(wordDictionaryQueryParam.getSystemIdList());
        PaginationResDto<List<DataElementDto>> listPaginationResDto = dataCenterApiHelper.queryDataElement(dataElementReqDto);
        // The page total is taken from the data center's count, narrowed with intValue.
        IPage result = new Page(wordDictionaryQueryParam.getPageNum(),wordDictionaryQueryParam.getPageSize(),listPaginationResDto.getTotalCount().intValue());
        List<DataElementDto> dataElementDtoList = listPaginationResDto.getLists();

        List<WordDictionaryManageResDto> res = dataElementDtoList.stream().map(DataElementDto::convertWordDictionaryManageResDto).collect(Collectors.toList());


        // The method reference compiles only because the response DTO is a subtype of
        // WordDictionaryManagePO. The set removes repeated dictionary ids before the lookup.
        Collection<Long> dictIds = res.stream().map(WordDictionaryManagePO::getRelateDictionaryId).collect(Collectors.toSet());
        if (!dictIds.isEmpty()) {
            DictManagementReqDto dictManagementReqDto = new DictManagementReqDto();
            dictManagementReqDto.setIdList(dictIds);
            dictManagementReqDto.setInvisible(null);
            dictManagementReqDto.setState(null);
            // Only the first 1000 dictionaries are fetched, so an entry whose dictionary is not in
            // that page keeps no key or values.
            dictManagementReqDto.setPageNum(1L);
            dictManagementReqDto.setPageSize(1000L);
            //查询关联字典的枚举值
            PaginationResDto<List<DictManagementDto>> listPaginationResDto1 = dataCenterApiHelper.queryDictManagement(dictManagementReqDto);
            List<StandardDictionaryPO> standardDictionaryPOS = listPaginationResDto1.getLists().stream().map(DictManagementDto::convertStandardDictionary).collect(Collectors.toList());

            // Each entry takes the key and values of the first dictionary whose id matches its
            // related id, and entries with no related id are skipped.
            for (WordDictionaryManageResDto re : res) {
                for (StandardDictionaryPO standardDictionaryPO : standardDictionaryPOS) {
                    if (re.getRelateDictionaryId()!=null && standardDictionaryPO.getId().equals(re.getRelateDictionaryId()) ){
                        re.setDictionaryKey(standardDictionaryPO.getKey());
                        re.setDictionaryValues(standardDictionaryPO.getValues());
                        break;
                    }
                }
            }
        }
        result.setRecords(res);
        return result;
    }

    /**
     * 过滤idList中，已经被关联的id，
     */
    private List<Long> removeReferencedIds(List<Long> idList){
        // Null or empty input gives a new empty list. Otherwise the caller's own list is changed
        // and returned, not a copy, which batchDelete and updateValid rely on.
        if(CollectionUtils.isEmpty(idList)) {
            return new ArrayList<>();
        }

        List<Map<String, String>> referencedIds = new ArrayList<>();
        if(!CollectionUtils.isEmpty(referencedIds)){
            List<Long> refedIds = referencedIds.stream().map(m -> Long.parseLong(m.get("word_dictionary_id"))).collect(Collectors.toList());
            idList.removeAll(refedIds);
        }
        return idList;
    }




    /**
     *  获取po数据列表
     */
    private <T> List<WordDictionaryManagePO> getPos(List<T> requestList, String tenantId, String userName) {
        // Builds one new PO per request item in order, and an empty request list gives an empty
        // result.
        List<WordDictionaryManagePO> pos = new ArrayList<>();
        for (T request : requestList) {
            WordDictionaryManagePO po = new WordDictionaryManagePO();
            // Properties are matched by name, so T can be any request or DTO type whose fields
            // share names with the PO.
            BeanUtils.copyProperties(request, po);
            // A null or empty tenantId keeps the tenantId copied from the request, which
            // updateValid and updateStandard rely on.
            if(StringUtils.isNotEmpty(tenantId)) {
                po.setTenantId(tenantId);
            }
            po.setCreateBy(userName);
            po.setEditTime(new Date());
            po.setEditBy(userName);
            po.setCreateTime(new Date());
            // The team id is fetched again for every item with the thread's IAM token, so a batch
            // of n items makes n such calls.
            po.setTeamId(iamServiceApiHelper.getTenantTeamId(CurThreadInfoUtils.getIamToken()));
            pos.add(po);
        }
        return pos;
    }

}
