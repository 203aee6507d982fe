package com.drarenor.athena.mongodb.domain.workBench;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.workbench.ClientTypeEnum;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 工作台模板
 */
@Data
@Document(collection = "wb_menu")
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class WorkBenchMenu extends WorkBenchBaseObject{
    /**
     * ID
     */
    @Id
    private String id;
    /**
     * 模板 ID
     */
    private Integer menuDesignerId;
    /**
     * 模板名字
     */
    private String templateName;
    /**
     * 模板描述
     */
    private String templateDesc;

    /**
     * 客户端类型，默认 PC
     */
    private String clientType = ClientTypeEnum.PC.getVal();

    /**
     * 系统菜单标识
     */
    private Integer systemMenuFlag;

    /**
     * 租户 ID
     */
    private String tenantId;
    /**
     * 多语言
     */
    private Map<String, MultiLanguageDTO<String>> lang;
    /**
     * 版本号
     */
    private String version;

}
