/*
 * MongoDB record of one automated release run for an application and tenant, tracking four stages:
 * test deploy, test switch, production deploy, production switch. Each stage has a run number and
 * a deployment parameter object. initUser pushes one user into every stage parameter object that
 * is set. getLastNo reports the number of the furthest stage that has one.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.AthenaUser;

import jakarta.validation.constraints.NotBlank;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Lombok generates the accessors, builder and constructors, and chained setters return this, so
 * calls can be strung together.
 */
@Document(collection = "agiledata_auto_switch")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class AutoSwitch {
    /**
     * Maps to the Mongo _id, so it stays null until the document is saved or an id is set.
     */
    @Id
    private String id;

    /**
     * 1：三层2：二层
     */
    private String compileType;

    /**
     * Blank values are rejected only when the object goes through Jakarta Bean Validation.
     */
    @NotBlank
    private String application;

    @NotBlank
    private String tenantId;

    /***
     * 执行类型
     */
    private String executeType;

    /**
     * 步骤
     */
    private JSONObject steps;

    /**
     * 执行时间
     */
    private Date executeTime;

    /**
     * 是否需要切流
     */
    private Boolean includeSwitch;

    /**
     * 逗号分隔的 zone
     */
    private String zoneConfig;

    /**
     * 配置
     */
    private String releaseConfig;

    /**
     * 状态
     */
    private String status;

    /**
     * 环境0 - test 编号
     */
    private String testDeployNo;

    /**
     * 环境1 - test 编号
     */
    private String testSwitchNo;

    /**
     * 环境2 - prd 编号
     */
    private String prdDeployNo;

    /**
     * 环境3 - prd 切流编号
     */
    private String prdSwitchNo;

    /**
     * 执行环境
     */
    private Map<String, AreaExecuteInfo> executeInfos;

    /**
     * 阶段 test/prd
     */
    private String executeStep;

    /**
     * 应用版本
     */
    private String appVersion;

    /**
     * 创建人
     */
    private String createBy;

    /**
     * 创建时间
     */
    private Date createDate;

    /**
     * 测试环境发布
     */
    private DeployParamV3 testPublish;

    /**
     * 测试环境切流
     */
    private DeployParamV3 testSwitch;

    /**
     * 生产环境发布
     */
    private DeployParamV3 prdPublish;

    /**
     * 生产环境切流
     */
    private DeployParamV3 prdSwitch;

    private List<List<CreatorEnv>> creatorEnvs;


    /**
     * Each stage is checked for null separately, so a run that defines only some stages still gets
     * the user on those that exist.
     */
    public void initUser(AthenaUser athenaUser){
        if(testPublish != null){
            testPublish.setCurrentUser(athenaUser);
        }

        if(testSwitch != null){
            testSwitch.setCurrentUser(athenaUser);
        }

        if(prdPublish != null){
            prdPublish.setCurrentUser(athenaUser);
        }

        if(prdSwitch != null){
            prdSwitch.setCurrentUser(athenaUser);
        }
    }

    // 优先从后往前找
    public String getLastNo() {
       // Stages are checked from production switch back to test deploy. isNotBlank treats
       // whitespace-only text as absent, so prdSwitchNo "  " with prdDeployNo "P1" returns "P1".
       if(StringUtils.isNotBlank(this.prdSwitchNo)) return this.prdSwitchNo;
       if(StringUtils.isNotBlank(this.prdDeployNo)) return this.prdDeployNo;
       if(StringUtils.isNotBlank(this.testSwitchNo)) return this.testSwitchNo;
       if(StringUtils.isNotBlank(this.testDeployNo)) return this.testDeployNo;
       // Reached when all four numbers are null, empty or whitespace-only.
       return null;
    }
}
