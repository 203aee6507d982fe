package com.drarenor.athena.mongodb.domain.application;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 數字資產類
 */
@Data
@Document(collection = "asset")
public class Asset {

    /**
     * 數字資產唯一碼
     */
    @Id
    private String objectId;

    /**
     * 資產ID
     */
    private String assetId;

    /**
     * 類型
     */
    private String type;

    /**
     * code
     */
    private String code;

    /**
     * 數字資產內容
     */
    private Map<String, List<Map<String, Object>>> content;

    /**
     * 應用
     */
    private String application;

    /**
     * adp 版本
     */
    private String adpVersion = "0";

    /**
     * adp 備註編號
     */
    private Integer adpRemarkNumber;

    /**
     * 來源系統
     */
    private String source;

    /**
     * 來源應用分支
     */
    private String sourceBranch;

    /**
     * 業務數據
     */
    private String businessData;

    /**
     * adp 版本狀態
     */
    private String adpStatus;

    /**
     * 創建人
     */
    private String createBy;

    /**
     * 修改人
     */
    private String editBy;

    /**
     * 創建時間
     */
    private Date createDate;

    /**
     * 更新時間
     */
    private Date editDate;

    /**
     * adp 版本備註
     */
    private String adpRemark;

    /**
     * 名稱
     */
    private String assetName ;

}
