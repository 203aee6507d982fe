/*
 * Validates word dictionary rows read from an Excel sheet and bulk-inserts the valid ones, and the
 * bean registers itself as the "wordDictionary" import strategy. concreteTableImport checks the
 * user's authorization and loads column length limits. It finds repeated data_name values and
 * resolves each row's business type and dropdown dictionary ids, then runs checkParam. A failing
 * row carries its error text appended to the offending cell. Passing rows get audit fields and a
 * Traditional Chinese translation, and rows whose data_name already exists for the tenant are
 * dropped before the batch insert. getRowData writes failed and already-existing rows to a
 * downloadable sheet, and the counts and path are returned.
 */
package com.drarenor.athena.service.datastandard.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.mysql.WordDictionaryManageVO;
import com.drarenor.athena.mysql.domain.datastandard.BusinessTypeManagePO;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.mysql.domain.datastandard.WordDictionaryManagePO;
import com.drarenor.athena.mysql.repository.BusinessTypeManageMapper;
import com.drarenor.athena.mysql.repository.StandardDictionaryMapper;
import com.drarenor.athena.mysql.repository.WordDictionaryManageMapper;
import com.drarenor.athena.service.datastandard.AbstractExcelImport;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.datastandard.AuthQueryUtil;
import com.drarenor.athena.utils.datastandard.WordDictionaryKeyCheckUtil;
import com.drarenor.athena.utils.excel.ExcelProUtil;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @ClassName WordDictionaryImport
 * @description: 词汇字典批量导入
 */
@Service
@Slf4j
public class WordDictionaryImport extends AbstractExcelImport implements InitializingBean {

    @Autowired
    private WordDictionaryManageMapper wordDictionaryManageMapper;

    @Autowired
    private AuthQueryUtil authQueryUtil;

    @Autowired
    private BusinessTypeManageMapper businessTypeManageMapper;

    @Autowired
    private StandardDictionaryMapper standardDictionaryMapper;

    @Autowired
    private ExcelProUtil excelProUtil;

    @Autowired
    private TranslateService translateService;

    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    /**
     * Column titles of the failure sheet; their order must match the indices that getRowData fills
     * (0 to 5), and its size sets the length of each row array.
     */
    private final static List<String> sheetHeader = new ArrayList<>();

    static {
        sheetHeader.add("辞汇编号(data_name)");
        sheetHeader.add("辞汇简体中文描述(description_zh_cn)");
        sheetHeader.add("相似词(likeness_word)");
        sheetHeader.add("业务类型编号(code)");
        sheetHeader.add("下拉辞汇编码(dictionary_key)");
        sheetHeader.add("生失效状态,Y生效,N失效(manage_status)");
    }

    @Override
    public Map<String, Object> concreteTableImport(List<Map<String, Object>> sourceList, String userName, String tenantId, String standard, HttpServletResponse response) {

        // Authorization is checked against the current user's name, not the userName parameter,
        // which is only used for the audit fields.
        String name = UserHelper.getCurrentUser().getName();
        // An unauthorized user asking for standard ("Y") data is rejected before any row is read.
        boolean auth = authQueryUtil.authQuery(tenantId, name);
        //未授权用户只能新增非标数据
        if (!auth && StringUtils.equals(standard, "Y")) {
            throw new BusinessException("未授权用户只能新增非标数据");
        }

        if (CollectionUtils.isEmpty(sourceList)) {
            throw new BusinessException("excel中未读取到数据");
        }
        //数据库字段长度校验
        List<Map<String, Object>> colums = businessTypeManageMapper.selectColums("t_standard_word_dictionary", "athena_designer");
        // Maps column name to maximum character length; checkParam parses the data_name,
        // likeness_word and description_zh_cn entries with Long.parseLong, so those entries must
        // exist and be non-null.
        Map<String, Object> columMap = new HashMap<>();
        colums.forEach(map -> {
            columMap.put(String.valueOf(map.get("COLUMN_NAME")), map.get("CHARACTER_MAXIMUM_LENGTH"));
        });
        //数据校验
        //校验成功vos
        List<WordDictionaryManageVO> vos = new ArrayList<>();
        //校验失败faileds
        List<WordDictionaryManageVO> faileds = new ArrayList<>();
        //数据库中已存在
        List<WordDictionaryManagePO> exists = new ArrayList<>();
        List<WordDictionaryManageVO> existsVOs = new ArrayList<>();
        //data_name不能重复
        List<String> dataNames = sourceList.stream().map(e -> String.valueOf(e.get("data_name"))).collect(Collectors.toList());
        List<Object> repeatDataNames = dataNames.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).entrySet().stream()
                .filter(e -> e.getValue() > 1)
                .map(Map.Entry::getKey).collect(Collectors.toList());

        //关联业务类型 下拉辞汇
        String tenantTeamId = iamServiceApiHelper.getTenantTeamId(CurThreadInfoUtils.getIamToken());
        // For each row, related ids are written back into the source map so they travel with the
        // row through the JSON conversion into the PO.
        for (Map<String, Object> source : sourceList) {
            String code = (String) source.get("code");
            String dictionaryKey = (String) source.get("dictionary_key");
            if (StringUtils.isNotEmpty(code)) {
                // Only an active ("Y") business type with the given code counts; an inactive or
                // unknown code leaves the id null, which the validation below turns into an error.
                BusinessTypeManagePO businessTypeManagePO = businessTypeManageMapper.selectOne(new QueryWrapper<BusinessTypeManagePO>().eq("code", code)
                        .eq("manage_status", "Y"));
                source.put("relate_business_type_id", Objects.isNull(businessTypeManagePO) ? null : businessTypeManagePO.getId());
            } else {
                source.put("relate_business_type_id", null);
            }

            List<StandardDictionaryPO> standardDictionaryPOs = new ArrayList<>();
            if (StringUtils.isNotEmpty(dictionaryKey)) {
                //查询条件
                standardDictionaryPOs = standardDictionaryMapper.selectList(getQueryWrapper(tenantId, dictionaryKey, auth));
                if (CollectionUtils.isEmpty(standardDictionaryPOs)) {//未查到
                    source.put("relate_dictionary_id", null);
                } else {
                    //优先取本租户创建的辞汇
                    List<StandardDictionaryPO> collect = standardDictionaryPOs.stream().filter(e -> e.getTenantId().equals(tenantId)).collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(collect)) {//未查到本租户创建的，选标准辞汇
                        List<StandardDictionaryPO> standardPo = standardDictionaryPOs.stream().filter(e -> e.getStandard().equals("Y")).collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(standardPo)) {
                            source.put("relate_dictionary_id", null);
                        } else {
                            source.put("relate_dictionary_id", standardPo.get(0).getId());
                        }
                    } else {
                        source.put("relate_dictionary_id", collect.get(0).getId());
                    }
                }
            } else {
                source.put("relate_dictionary_id", null);
            }


            // The map is serialized to JSON and parsed into the PO, which maps the sheet's keys
            // onto entity fields; the PO is then copied into a VO that carries validation
            // messages.
            WordDictionaryManagePO wordDictionaryManagePo = JSONObject.parseObject(JSONObject.toJSONString(source), WordDictionaryManagePO.class);
            WordDictionaryManageVO vo = new WordDictionaryManageVO();
            BeanUtils.copyProperties(wordDictionaryManagePo, vo);

            //参数校验
            boolean needAddFailed = false;
            //业务类型可以为空
            if (StringUtils.isNotEmpty(code) && Objects.isNull(vo.getRelateBusinessTypeId())) {
                vo.setCode(code + "(业务类型不存在或已失效)");
                needAddFailed = true;
            } else {
                vo.setCode(code);
            }
            //下拉辞汇编码可以为空
            if (StringUtils.isNotEmpty(dictionaryKey) && Objects.isNull(vo.getRelateDictionaryId())) {
                // The message differs because an authorized lookup searches only standard
                // dictionaries, while an unauthorized one also searches the tenant's own
                // non-standard dictionaries.
                String notice = auth ? "(下拉辞汇不存在或非标准)" : "(下拉辞汇不存在或者是别的租户创建的非标准辞汇)";
                vo.setDictionaryKey(dictionaryKey + notice);
                needAddFailed = true;
            } else {
                vo.setDictionaryKey(dictionaryKey);
            }

            // Earlier failures are passed in so checkParam still runs every field check and
            // appends all messages to the row, not just the first.
            if (checkParam(needAddFailed, vo, columMap, repeatDataNames)) {
                //校验失败，加入failed
                faileds.add(vo);
            } else {
                //生成默认值
                vo.setEditBy(userName);
                vo.setEditTime(new Date());
                vo.setCreateBy(userName);
                vo.setCreateTime(new Date());
                vo.setTenantId(tenantId);
                vo.setTeamId(tenantTeamId);
                vo.setStandard(standard);
                //审核状态
                if (standard.equals("Y")) {
                    vo.setAuditStatus("2");
                } else if (standard.equals("N")) {
                    vo.setAuditStatus("1");
                }
                vos.add(vo);
            }
        }
        Map<String, Object> result = new HashMap<>();
        List<String[]> rowDataList = new ArrayList<>();
        try {
            //校验成功的list为空直接返回
            if (CollectionUtils.isEmpty(vos)) {
                getRowData(rowDataList, faileds, sheetHeader.size());
                String downloadPath = excelProUtil.writeFailedRecord(response, sheetHeader, rowDataList);
                result.put("total", sourceList.size());
                result.put("success", 0);
                result.put("failed", faileds.size());
                result.put("downloadPath", downloadPath);
                return result;
            }

            //繁体翻译，英文沿用简体描述
            vos.forEach(e -> {
                String descriptionZhCn = e.getDescriptionZhCn();
                String descriptionZhTw = translateService.getTranslateLocale(descriptionZhCn, "zh_TW");
                e.setDescriptionZhTw(descriptionZhTw);
                e.setDescriptionEnUs(descriptionZhCn);
            });
            //已经在表中的数据
            List<String> dataName = vos.stream().map(WordDictionaryManagePO::getDataName).collect(Collectors.toList());
            // The existence check is scoped to this tenant. Matching rows move from vos into
            // existsVOs, are marked in data_name, and are reported as failures rather than
            // inserted.
            exists = wordDictionaryManageMapper.selectList(new QueryWrapper<WordDictionaryManagePO>().eq("tenant_id", tenantId).in("data_name", dataName));
            if (!CollectionUtils.isEmpty(exists)) {
                List<String> existDataNames = exists.stream().map(WordDictionaryManagePO::getDataName).collect(Collectors.toList());
                existsVOs = vos.stream().filter(e -> existDataNames.contains(e.getDataName())).collect(Collectors.toList());
                vos.removeIf(e -> existDataNames.contains(e.getDataName()));
                for (WordDictionaryManageVO wordDictionaryManageVO : existsVOs) {
                    wordDictionaryManageVO.setDataName(wordDictionaryManageVO.getDataName() + "(数据库中已存在)");
                }
            }
            //vos为空
            if (CollectionUtils.isEmpty(vos)) {
                faileds.addAll(existsVOs);
                getRowData(rowDataList, faileds, sheetHeader.size());
                String downloadPath = excelProUtil.writeFailedRecord(response, sheetHeader, rowDataList);
                result.put("total", sourceList.size());
                result.put("success", 0);
                result.put("failed", faileds.size());
                result.put("downloadPath", downloadPath);
                return result;
            }

            // VOs are copied back into plain POs for the mapper's batch insert.
            List<WordDictionaryManagePO> pos = new ArrayList<>();
            for (WordDictionaryManageVO wordDictionaryManageVO : vos) {
                WordDictionaryManagePO po = new WordDictionaryManagePO();
                BeanUtils.copyProperties(wordDictionaryManageVO, po);
                pos.add(po);
            }
            //批量插入
            wordDictionaryManageMapper.addBatch(pos);
        } catch (DuplicateKeyException e) {
            throw new BusinessException(e.getCause().getMessage());
        } catch (Exception e) {
            throw new BusinessException("excel导入词汇字典异常");
        }
        //生成excel
        faileds.addAll(existsVOs);
        getRowData(rowDataList, faileds, sheetHeader.size());
        String downloadPath = excelProUtil.writeFailedRecord(response, sheetHeader, rowDataList);
        result.put("total", sourceList.size());
        result.put("success", sourceList.size() - faileds.size());
        result.put("failed", faileds.size());
        result.put("downloadPath", downloadPath);
        log.info("wordDictionary batch import success");
        return result;
    }

    /**
     * An authorized user matches only standard dictionaries with the key. Otherwise the key must
     * belong to a standard dictionary or to one created by this tenant, which excludes other
     * tenants' non-standard dictionaries.
     */
    private Wrapper<StandardDictionaryPO> getQueryWrapper(String tenantId, String dictionaryKey, boolean auth) {
        QueryWrapper<StandardDictionaryPO> queryWrapper = new QueryWrapper<>();
        //授权用户
        if (auth) {
            queryWrapper.and(qw -> qw.eq("dictionary_key", dictionaryKey).eq("standard", "Y"));
        }
        //普通用户
        else {
            queryWrapper.and(qw -> qw.eq("standard", "Y").or().eq("tenant_id", tenantId)).eq("dictionary_key", dictionaryKey);
        }
        return queryWrapper;
    }

    /**
     * Appends one string array per failed row to rowDataList; an empty or null failure list adds
     * nothing, and the array length comes from the header size.
     */
    private void getRowData(List<String[]> rowDataList, List<WordDictionaryManageVO> faileds, int size) {
        if (!CollectionUtils.isEmpty(faileds)) {
            for (WordDictionaryManageVO wordDictionaryManageVO : faileds) {
                String[] rowData = new String[size];
                rowData[0] = wordDictionaryManageVO.getDataName();
                rowData[1] = wordDictionaryManageVO.getDescriptionZhCn();
                rowData[2] = wordDictionaryManageVO.getLikenessWord();
                rowData[3] = wordDictionaryManageVO.getCode();
                rowData[4] = wordDictionaryManageVO.getDictionaryKey();
                rowData[5] = wordDictionaryManageVO.getManageStatus();
                rowDataList.add(rowData);
            }
        }
    }

    /**
     * 校验参数的合法性
     *
     * @param needAddFailed          之前的校验是否已失败
     * @param wordDictionaryManageVO 需要检验的对象
     * @param columMap               数据库字段长度的map
     * @param repeatDataNames        重复的data_name
     * @return 是否校验失败
     */
    private boolean checkParam(boolean needAddFailed, WordDictionaryManageVO wordDictionaryManageVO, Map<String, Object> columMap, List<Object> repeatDataNames) {
        // Emptiness is captured before any setter runs, because the empty-value branches replace
        // the field with a message that would otherwise pass later checks.
        boolean checkDataNameEmp = StringUtils.isEmpty(wordDictionaryManageVO.getDataName());
        boolean checkDescCnEmp = StringUtils.isEmpty(wordDictionaryManageVO.getDescriptionZhCn());
        boolean checkManageStatusEmp = StringUtils.isEmpty(wordDictionaryManageVO.getManageStatus());
        //参数校验
        if (checkDataNameEmp) {
            wordDictionaryManageVO.setDataName("data_name不能为空");
            needAddFailed = true;
        }
        // Length is compared against the column maximum; e.g. with a limit of 60, a 65-character
        // name gets the limit appended and fails.
        if (!checkDataNameEmp && wordDictionaryManageVO.getDataName().length() > Long.parseLong(columMap.get("data_name").toString())) {
            wordDictionaryManageVO.setDataName(wordDictionaryManageVO.getDataName() + "(data_name最大长度:" + columMap.get("data_name") + ")");
            needAddFailed = true;
        }
        //data_name 校验
        if (!checkDataNameEmp && !WordDictionaryKeyCheckUtil.checkDataName(wordDictionaryManageVO.getDataName())) {
            wordDictionaryManageVO.setDataName(wordDictionaryManageVO.getDataName() + "(data_name必须由英文小写字母、数字和下划线组成，不可使用MySQL关键字和保留字，长度最多 60 个字符)");
            needAddFailed = true;
        }
        if (!checkDataNameEmp && WordDictionaryKeyCheckUtil.checkDataNameIsStartWithDigit(wordDictionaryManageVO.getDataName())) {
            wordDictionaryManageVO.setDataName(wordDictionaryManageVO.getDataName() + "(data_name必须由英文小写字母、数字和下划线组成，但不不能以数字开头)");
            needAddFailed = true;
        }
        // The repeat check compares the current, possibly suffixed value, so it matches
        // repeatDataNames only when no earlier data_name check has changed the name.
        if (!checkDataNameEmp && repeatDataNames.contains(wordDictionaryManageVO.getDataName())) {
            wordDictionaryManageVO.setDataName(wordDictionaryManageVO.getDataName() + "(data_name不能重复)");
            needAddFailed = true;
        }
        // An empty likeness_word is allowed; only its length is checked.
        if (StringUtils.isNotEmpty(wordDictionaryManageVO.getLikenessWord()) && wordDictionaryManageVO.getLikenessWord().length() > Long.parseLong(columMap.get("likeness_word").toString())) {
            wordDictionaryManageVO.setLikenessWord(wordDictionaryManageVO.getLikenessWord() + "(相似词长度不能超过" + columMap.get("likeness_word") + ")");
            needAddFailed = true;
        }
        if (checkDescCnEmp) {
            wordDictionaryManageVO.setDescriptionZhCn("description_zh_cn不能为空");
            needAddFailed = true;
        }
        if (!checkDescCnEmp && wordDictionaryManageVO.getDescriptionZhCn().length() > Long.parseLong(columMap.get("description_zh_cn").toString())) {
            wordDictionaryManageVO.setDescriptionZhCn(wordDictionaryManageVO.getDescriptionZhCn() + "(description_zh_cn最大长度:" + columMap.get("description_zh_cn") + ")");
            needAddFailed = true;
        }
        if (checkManageStatusEmp) {
            wordDictionaryManageVO.setManageStatus("manage_status不能为空");
            needAddFailed = true;
        }
        // An invalid status is replaced by the message rather than appended, so the original value
        // does not appear in the failure sheet.
        if (!checkManageStatusEmp && !wordDictionaryManageVO.getManageStatus().equals("Y") && !wordDictionaryManageVO.getManageStatus().equals("N")) {
            wordDictionaryManageVO.setManageStatus("manage_status必须是Y或者N");
            needAddFailed = true;
        }
        return needAddFailed;
    }

    /**
     * Runs once after dependency injection, so the factory receives a bean whose mappers and
     * helpers are already wired.
     */
    @Override
    public void afterPropertiesSet() {
        //策略工厂注册
        ExcelImportStrategyFactory.register("wordDictionary", this);
    }
}
