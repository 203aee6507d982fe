/*
 * Carries one portal's data in a paged portal query result, on top of the shared workbench base
 * fields. Lombok generates accessors with chaining setters, a builder and both constructors. It
 * also generates equals and hashCode that compare the inherited fields too, while toString lists
 * only this class's fields.
 */
package com.drarenor.athena.vo.workbench;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchBaseObject;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = true)
public class PageQueryPortalVO extends WorkBenchBaseObject {

    private String id;

    private String name;

    private String portalDesc;

    private String clientType;

    private Integer status;

    private Boolean publishProdFlag;

    //门户列表 草稿状态
    private Boolean draftFlag;

    /**
     * An Integer flag, unlike the Boolean flags above.
     */
    private Integer defaultFlag;

    private String portalImgId;

    private Integer category;

    /**
     * Portal layout is kept as untyped maps, so this class checks no structure.
     */
    private List<Map<String, Object>> portalContent;

    private Integer showType;

    private String menuTemplateId;

    /**
     *  菜单导航标识
     */
    private Integer menuGeneralFlag;

    /**
     *  所属应用
     */
    private String application;
    /**
     * 门户封面图
     */
    private String portalImgUrl ;

    /**
     * Multi-language texts, keyed by string.
     */
    private Map<String, MultiLanguageDTO> lang;

    private List<WorkBenchRelatedAppVO> relatedApp;
}
