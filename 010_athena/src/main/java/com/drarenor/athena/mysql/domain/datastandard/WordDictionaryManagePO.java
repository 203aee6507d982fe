/*
 * MyBatis-Plus persistence object for rows of t_standard_word_dictionary, with Lombok generating
 * accessors and constructors. Each row holds a dictionary word's name, its description, type,
 * unit-or-default, tag and remark in three locale variants, plus approval, audit and
 * related-record fields.
 */
package com.drarenor.athena.mysql.domain.datastandard;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Equality and hash code also include the fields inherited from BasePO.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName(value= "t_standard_word_dictionary", autoResultMap = true)
public class WordDictionaryManagePO extends BasePO {

    private Long id;

    private String dataName;

    private String descriptionZhTw;

    private String descriptionZhCn;

    private String descriptionEnUs;

    private String typeZhTw;

    private String typeZhCn;

    private String typeEnUs;

    private String unitOrDefaultZhTw;

    private String unitOrDefaultZhCn;

    private String unitOrDefaultEnUs;

    private String tagZhTw;

    private String tagZhCn;

    private String tagEnUs;

    private String remarkZhTw;

    private String remarkZhCn;

    private String remarkEnUs;

    /**
     * Primitive int defaults to 0 rather than null; the all-args constructor overwrites it.
     */
    private int approvedStatus = 0;

    private String buildAcct;

    private Date buildTime;

    private String approvedAcct;

    private Date approvedTime;

    private Date lastUpdateTime;

    private int dirty = 0;

    /**
     * IGNORED makes updates write this column even when null, so an update carrying null clears
     * the stored link instead of keeping it.
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private Long relateBusinessTypeId;

    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private Long relateDictionaryId;

    private String likenessWord;

    private String standard;

    private String manageStatus;

    private String auditStatus;

}
