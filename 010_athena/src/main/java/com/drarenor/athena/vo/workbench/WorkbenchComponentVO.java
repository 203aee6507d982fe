/*
 * Lombok data holder for one workbench module, extending a base object; setters return this for
 * chaining, while builder and all-args constructor cover only this class's fields.
 */
package com.drarenor.athena.vo.workbench;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchBaseObject;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * <p>工作台模块数据</p>
 */
@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WorkbenchComponentVO extends WorkBenchBaseObject {

    /**
     * Record id, distinct from the module name.
     */
    private String id;
    //模块标识
    private String name;
    //模块所属应用
    private String application;
    //租户id
    private String tenantId;
    //备注
    private String remark;
    //终端类型 app/pc
    private String clientType;
    private Integer dataCategory;
    private Integer dataType;
    private Integer contentType;
    /**
     * Free-form settings with untyped values, so readers must cast.
     */
    private Map<String,Object> contentConfig;
    /**
     * Boxed, so null is possible besides true and false.
     */
    private Boolean publishFlag;
    //国际化
    private Map<String,MultiLanguageDTO> lang;

}
