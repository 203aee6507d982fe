/*
 * Portal definition bound from JSON by Jackson and checked with Bean Validation. Field
 * initializers supply the defaults for client type, status, publish and draft flags, and the
 * nested content list carries the items placed on the portal.
 */
package com.drarenor.athena.dto.workbench.portal;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.workbench.ClientTypeEnum;
import com.drarenor.athena.enums.workbench.StatusEnum;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchBaseObject;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * callSuper=true makes equals and hashCode also compare the fields inherited from
 * WorkBenchBaseObject.
 */
@EqualsAndHashCode(callSuper=true)
@Data
public class PortalDTO extends WorkBenchBaseObject{

    private String id;

    @Length(max=30, min=1, message = "name的长度在1-30")
    private String name;
    /**
     * 门户说明
     */
    @Length(max=100, message = "portalDesc的长度必须小于100")
    private String portalDesc;
    /**
     * Only null is rejected, so an empty string still passes.
     */
    @NotNull(message = "application为空")
    private String application;
    /**
     * This default holds only if the JSON omits the key. Without Nulls.SKIP, an explicit null
     * overwrites it, unlike status and draftFlag.
     */
    private String clientType = ClientTypeEnum.PC.getVal();
    /**
     * 门户的状态
     */
    @JsonSetter(nulls = Nulls.SKIP)
    private Integer status = StatusEnum.NOT_PUBLISH.getVal();
    /**
     * 生产发布标志
     */
    private Boolean publishProdFlag = Boolean.FALSE;
    /**
     * 草稿标志， 默认填写true
     */
    @JsonSetter(nulls = Nulls.SKIP)
    private Boolean draftFlag = Boolean.TRUE;
    /**
     * 是否为默认门户
     */
    private Integer defaultFlag;
    /**
     * 门户缩略如Id
     */
    private String portalImgId;
    private Integer category;
    /**
     * 大屏数据的内容
     */
    private List<Map<String, Object>> portalContent;

    /**
     * 对应菜单id
     */
    private String menuId;

    /**
     * A non-null but empty map passes validation.
     */
    @NotNull(message = "门户的lang为空")
    private Map<String, MultiLanguageDTO<String>> lang;

    private List<String> relatedAppCodes;
    private List<PortalContentDTO> contentList;
    private MenuDTO menu;
    /**
     * 1-既有一级也有二级目录
     */
    private Integer menuGeneralFlag;
}
