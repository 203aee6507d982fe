/*
 * Converts data-element records to and from word-dictionary persistence objects. create builds a
 * record from a word-dictionary row plus its optional business type and standard dictionary, the
 * creating and updating users, and the tenant. convertWordDictionaryManage writes the record back
 * onto a word-dictionary object. convertWordDictionaryManageResDto reuses that method and then
 * adds system and expression-type fields. Timestamps are held as "yyyy-MM-dd HH:mm:ss" strings:
 * create formats them and the reverse conversion parses updateTime back.
 */
package com.drarenor.athena.http.dataCenter.dto;

import com.drarenor.athena.dto.dictionary.WordDictionaryManageResDto;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mysql.domain.datastandard.BusinessTypeManagePO;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.mysql.domain.datastandard.WordDictionaryManagePO;
import com.drarenor.athena.mysql.domain.user.UserPO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class DataElementDto {
    /**
     * ID
     */
    private Integer id;
    /**
     * 状态
     */
    private Integer state;
    /**
     * 近义词
     */
    private String synonyms;
    /**
     * 适用值域
     */
    private String codomain;
    /**
     * 本地可见性
     */
    private Integer invisible = 1;
    /**
     * 中文名称
     */
    private String zhName;
    /**
     * 中文繁体名称
     */
    private String zhNameTw;
    /**
     * 英文名称
     */
    private String zhNameUs;
    /**
     * 英文名称
     */
    private String enName;
    /**
     * 值域类型
     */
    private Integer codomainType;
    /**
     * 创建者
     */
    private Long createId;
    /**
     * 更新者
     */
    private Long updateId;
    /**
     * 创建时间
     */
    private String createTime;
    /**
     * 更新时间
     */
    private String updateTime;

    /**
     * Filled from the tenant's sid in create.
     */
    private String tenantId;
    /**
     * 数据类型
     * */
    private String dataTypeCode;
    /**
     * 类型长度
     * */
    private Integer dataLength;
    /**
     * 数据精度
     * */
    private Integer dataPrecision;
    /**
     * 表示类型
     * */
    private Integer representationTermId;
    /**
     * 值域
     */
    private List<Dict> dictList;

    /**
     * 表示类型
     */
    private ExpressionTypeDto expressionTypeInfo;

    /**
     * create copies the linked dictionary id even when it is null, but the reverse conversion
     * writes it back only when it is non-null.
     */
    private Long dictId;

    /**
     * Read only by convertWordDictionaryManageResDto; create leaves it null.
     */
    private Long systemId;

    /**
     * Defaults to 1; none of the conversions here reads or writes it.
     */
    private Integer dataSource = 1;

    /**
     * Fills the given object, or a new one when null is passed, and returns that same instance so
     * a subclass object passes through unchanged. id must be non-null because it is unboxed.
     */
    public WordDictionaryManagePO convertWordDictionaryManage(WordDictionaryManagePO wordDictionaryManagePO) {
        if (wordDictionaryManagePO == null) {
            wordDictionaryManagePO = new WordDictionaryManagePO();
        }
        wordDictionaryManagePO.setId(id.longValue());
        wordDictionaryManagePO.setDataName(enName);
        wordDictionaryManagePO.setDescriptionZhTw(zhNameTw);
        wordDictionaryManagePO.setDescriptionZhCn(zhName);
        wordDictionaryManagePO.setDescriptionEnUs(zhNameUs);

        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
        // shared between threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // updateTime must match the pattern; a parse failure becomes an unchecked exception
            // that carries the rejected text.
            wordDictionaryManagePO.setLastUpdateTime(simpleDateFormat.parse(updateTime));
        } catch (ParseException e) {
            throw new RuntimeException("时间格式化异常:" + updateTime, e);
        }

        // The optional links are copied only when present, so a reused object keeps its earlier
        // links instead of having them cleared.
        if (representationTermId != null) {
            wordDictionaryManagePO.setRelateBusinessTypeId(representationTermId.longValue());
        }
        if (dictId != null) {
            wordDictionaryManagePO.setRelateDictionaryId(dictId);
        }

        // Copied unconditionally, so a null synonyms field clears the stored value.
        wordDictionaryManagePO.setLikenessWord(synonyms);

        return wordDictionaryManagePO;
    }

    public WordDictionaryManageResDto convertWordDictionaryManageResDto() {
        //调用上面的转换方法
        WordDictionaryManageResDto wordDictionaryManageResDto = (WordDictionaryManageResDto) convertWordDictionaryManage(new WordDictionaryManageResDto());
        wordDictionaryManageResDto.setSystemId(systemId);
        //接口转换
        if (expressionTypeInfo != null) {
            // Business-type code, name, type, size and precision are filled only when
            // expression-type info is present; otherwise they keep their defaults.
            BusinessTypeManagePO businessTypeManagePO = expressionTypeInfo.convertBusinessType();
            wordDictionaryManageResDto.setBizCode(businessTypeManagePO.getCode());
            wordDictionaryManageResDto.setBizName(businessTypeManagePO.getName());
            wordDictionaryManageResDto.setDataType(businessTypeManagePO.getDataType());
            wordDictionaryManageResDto.setSize(businessTypeManagePO.getSize());
            wordDictionaryManageResDto.setFieldPrecision(businessTypeManagePO.getPrecision());
        }
        return wordDictionaryManageResDto;
    }

    /**
     * The word-dictionary row, both users and the tenant must be non-null; the business type and
     * standard dictionary may be null.
     */
    public static DataElementDto create(WordDictionaryManagePO wordDictionaryManagePO, BusinessTypeManagePO businessTypeManagePO, StandardDictionaryPO standardDictionaryPO, UserPO createrUserPO, UserPO updatorUserPo, IamTenantInfo iamTenantInfo) {
        DataElementDto dataElementDto = new DataElementDto();
        dataElementDto.setId(wordDictionaryManagePO.getId().intValue());
        // 人工数据字典：审核状态值为3时为2（发布），否则为0（审核中）；其余一律为2
        if ("1".equals(wordDictionaryManagePO.getTeamId()) || "4".equals(wordDictionaryManagePO.getTeamId())) {
            // For team "4" with auditStatus "2" the state is 0; with auditStatus "3" it is 2; any
            // other team always gets 2.
            dataElementDto.setState("3".equals(wordDictionaryManagePO.getAuditStatus()) ? 2 : 0);
        } else {
            dataElementDto.setState(2);
        }
        dataElementDto.setSynonyms(wordDictionaryManagePO.getLikenessWord());
        // codomain ("2"/"1") and codomainType (2/1) both encode whether a dictionary is linked,
        // one as text and one as a number.
        dataElementDto.setCodomain(wordDictionaryManagePO.getRelateDictionaryId() != null ? "2" : "1");
        // Falls back to dataName when the simplified-Chinese description is null or empty, so
        // zhName then equals enName.
        dataElementDto.setZhName(StringUtils.isEmpty(wordDictionaryManagePO.getDescriptionZhCn()) ? wordDictionaryManagePO.getDataName() : wordDictionaryManagePO.getDescriptionZhCn());
        dataElementDto.setZhNameTw(wordDictionaryManagePO.getDescriptionZhTw());
        dataElementDto.setZhNameUs(wordDictionaryManagePO.getDescriptionEnUs());
        dataElementDto.setEnName(wordDictionaryManagePO.getDataName());
        dataElementDto.setCodomainType(wordDictionaryManagePO.getRelateDictionaryId() != null ? 2 : 1);

        dataElementDto.setCreateId(createrUserPO.getIamId());
        dataElementDto.setUpdateId(updatorUserPo.getIamId());
        dataElementDto.setTenantId(iamTenantInfo.getTenantSid());
        // 未关联表示类型时直接放为VARCHAR
        if (wordDictionaryManagePO.getRelateBusinessTypeId() != null && businessTypeManagePO != null) { //避免空指针提前处理下
            dataElementDto.setDataTypeCode(businessTypeManagePO.getDataType());
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(businessTypeManagePO.getSize())) {
                // Size and precision are parsed as integers, so non-numeric text throws
                // NumberFormatException; empty values leave the fields null.
                dataElementDto.setDataLength(Integer.valueOf(businessTypeManagePO.getSize()));
            }
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(businessTypeManagePO.getPrecision())) {
                dataElementDto.setDataPrecision(Integer.valueOf(businessTypeManagePO.getPrecision()));
            }
            dataElementDto.setRepresentationTermId(wordDictionaryManagePO.getRelateBusinessTypeId().intValue());
        } else {
            dataElementDto.setDataTypeCode("VARCHAR");
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Missing timestamps become the current time, so after create updateTime is always set, as
        // the reverse conversion's parse requires.
        if (wordDictionaryManagePO.getCreateTime() != null) {
            dataElementDto.setCreateTime(simpleDateFormat.format(wordDictionaryManagePO.getCreateTime()));
        } else {
            dataElementDto.setCreateTime(simpleDateFormat.format(new Date()));
        }
        if (wordDictionaryManagePO.getEditTime() != null) {
            dataElementDto.setUpdateTime(simpleDateFormat.format(wordDictionaryManagePO.getEditTime()));
        } else {
            dataElementDto.setUpdateTime(simpleDateFormat.format(new Date()));
        }
        dataElementDto.setDictId(wordDictionaryManagePO.getRelateDictionaryId());
        // dictList is built only when the dictionary is both linked and loaded; dictId above is
        // set either way.
        if (wordDictionaryManagePO.getRelateDictionaryId() != null && standardDictionaryPO != null) {
            List<Dict> dicts = Dict.create(standardDictionaryPO);
            dataElementDto.setDictList(dicts);
        }
        return dataElementDto;
    }
}
