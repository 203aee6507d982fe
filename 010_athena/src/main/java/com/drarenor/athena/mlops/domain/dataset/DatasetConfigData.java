/*
 * Defines a MongoDB document, stored in the aimlops_dataset_config collection, that holds one
 * dataset's connection config, its source and selected data (inline rows or OBS keys and share
 * URLs), and the status of its last access and select runs. Lombok @Data generates accessors,
 * equals, hashCode and toString; with callSuper = false, equality ignores fields inherited from
 * MongoBaseDto.
 */
package com.drarenor.athena.mlops.domain.dataset;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 资料集配置设定
 */
@Document("aimlops_dataset_config")
@Data
@EqualsAndHashCode(callSuper = false)
public class DatasetConfigData extends MongoBaseDto {
    /**
     * Spring Data maps this field to the document's _id.
     */
    @Id
    private String id;

    //模型详情ID
    private String modelDetailId;
    //资料集名称
    private String datasetName;
    //最后存取记录状态
    private String lastAccessStatus;
    //失败原因
    private String accessFailedMsg;
    //最后存取日期
    private Date lastAccessDate;
    //最后选取记录状态
    private String selectStatus;
    //失败原因
    private String selectFailedMsg;

    //资料集类型
    private String accessType;
    //资料库配置信息
    private Config config;
    //最后进程ID
    private Integer processId;

    //原始数据的表头列表
    private List<String> sourceHeaders;
    //原始数据
    private List<List<Object>> sourceBody;
    //选取数据时的表头
    private List<String> selectHeaders;
    //选取数据
    private List<List<Object>> selectBody;
    //原始数据的obs key
    private String sourceObsKey;
    //原始数据的obs分享url
    private String sourceObsShareUrl;
    //选取数据的obs key
    private String selectObsKey;
    //选取数据的obs分享url
    private String selectObsShareUrl;

    //选取资料配置
    private SelectConfig selectConfig;
    //发布后配置
    private Map<String,EnvObsFileInfo> deployEnvConfig = new HashMap<>();
    //发布后配置
    private Map<String, String> deployObsEnvConfig = new HashMap<>();


    private String application;

    private String tenantId;

    /**
     * The four access error fields sit beside lastAccessStatus and accessFailedMsg, but this class
     * does not link or fill them.
     */
    private String accessErrorCode;

    private String accessErrorDetail;

    private String accessErrorSolution;

    private String accessErrorExplain;

    /**
     * These are the select-side counterparts of the access error fields, next to selectStatus and
     * selectFailedMsg.
     */
    private String selectErrorCode;

    private String selectErrorDetail;

    private String selectErrorSolution;

    private String selectErrorExplain;
}
