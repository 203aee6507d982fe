/*
 * Maps one document of the MongoDB "monitorRule" collection, with Lombok generating accessors for
 * every field. Beyond the stored fields, formatNew turns a loaded rule into a copy under a new
 * code, name and tenant, ready to be saved. The new code is also written into each product entry's
 * rule, so those entries point at the copy. The copy's create and edit info is refilled through
 * UserHelper.
 */
package com.drarenor.athena.mongodb.domain.monitorRule;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.domain.sceneTrigger.Scene;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.ApplicationParamConfigDto;
import com.drarenor.athena.mongodb.domain.BaseObject;
import com.drarenor.athena.utils.user.UserHelper;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.util.CollectionUtils;

@Data
@Document(collection = "monitorRule")
@Tag(name = "monitorRule集合对应实体类")
public class MonitorRule extends BaseObject {

    /**
     * Mapped to the document's _id; a null value lets Spring Data assign one on save.
     */
    @Id
    private String objectId;
    private String pluginId;
    private String code;
    private String triggerAction;
    private String name;
    private String entity;
    private String returnFields;
    private String category;
    private StandardPollingRule standardPollingRule;
    private String type;
    /**
     * Pins the JSON key to "isContinue" whatever the accessor is named; new instances default to
     * false.
     */
    @JsonProperty("isContinue")
    private Boolean isContinue = false;
    private DynamicCondition dynamicCondition;
    private List<MonitorRuleProduct> product;
    private List<DynamicParam> dynamicParams;
    private String monitorActionId;
    @JsonProperty("isPollingIds")
    private Boolean isPollingIds = true;
    private String dynamicConditionFields;
    private Boolean isMigrate;
    private Boolean executeOnStartup;
    private Boolean autoRun;
    private Boolean isDesignerSet = true;
    private String tenantId;
    private String actionType;
    private String actionCommonId;
    private JSONObject actionParamDefine;
    private JSONObject recast;
    private Scene scene;
    private List<ApplicationParamConfigDto> params;
    private String originCode;
    @JsonProperty("execName")
    private String execName = "";
    @Schema(description = "主题来源")
    private String mqttSource;
    @Schema(description = "业务主题")
    private String mqttTopic;
    private String businessCode;
    @Schema(description = "object_perspective:业务对象视角  resource_perspective:资源视角 auto_perspective:数据集成与自动化")
    private String addSourceType;

    public MonitorRule() {
    }

    /**
     * Mutates this instance in place, so call it on a loaded rule just before saving it as a new
     * one.
     */
    public void formatNew(CaseCopyReqDto caseCopyReqDto) {
        // Clearing the id makes the next save insert a new document instead of overwriting the
        // source rule.
        this.objectId = null;
        this.tenantId = caseCopyReqDto.getTenantIds();
        this.code = caseCopyReqDto.getNewDetectCode();
        this.name = caseCopyReqDto.getNewDetectName();
        // A null or empty product list is skipped; otherwise each entry's rule map must be
        // non-null for the put below.
        if (!CollectionUtils.isEmpty(this.product)) {
            this.product.forEach(mrp -> {
                mrp.getRule().put("monitorRuleId", caseCopyReqDto.getNewDetectCode());
            });
        }
        // The name translation is replaced only when this rule already carries lang data;
        // otherwise lang stays null.
        if (this.getLang() != null) {
            this.getLang().put("name", new MultiLanguageDTO<String>().fromMap(caseCopyReqDto.getLang().get("name")));
        }
        UserHelper.fillCreateInfo(this);
        UserHelper.fillEditInfo(this);
    }
}
