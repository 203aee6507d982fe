/*
 * Request payload for adding a model design. Its bean validation constraints are checked only when
 * a caller validates the object, for example through @Valid. Lombok @Data generates getters,
 * setters, equals, hashCode and toString, and @Accessors(chain = true) makes each setter return
 * this so that calls can be chained.
 */
package com.drarenor.athena.domain.modeldesign;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.mongodb.domain.api.ApiModelInfo;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.hibernate.validator.constraints.Length;

@Tag(name="ModelDesignAddParam")
@Data
@Accessors(chain = true)
public class ModelDesignAddParam {

    @Length(max=50, message = "The length of code can not be greater than 50!")
    private String code;

    @NotBlank(message = "Name cannot be blank")
    @Length(max=50, message = "The length of name can not be greater than 50!")
    private String name;

    /**
     * The allowed range is 0 to 10 inclusive, and as a primitive int the value is 0 when it is not
     * supplied.
     */
    @Max(value=10, message = "The number of child tables created can not exceed 10!")
    @Min(value=0)
    private int subTableCounts;

    private String serviceCode;

    private boolean dependOnGroundEnd;

    /**
     * Defaults to true, so API creation stays on unless the request sets it to false.
     */
    private boolean needCreateApi = true;

    private JSONObject lang;

    /**
     * Required, and whitespace-only values are rejected as well.
     */
    @NotBlank(message = "Application cannot be blank!")
    private String application;

    private String applicationName;

    private String groupCode;

    private String modelType;

    private String relateBusinessCode;


    private Map<String, String> customProperties;

    //模型字段
    private List<ModelField> modelFields;

    private List<RelevanceApiInfo> bindApiList;
    //apiName
    private String apiName;
    //模型设计里创建的api类型
    private String apiType;
    //是否新增的是引用模型
    private Boolean isReferenceAssociation=false;
    private List<ApiModelInfo.ModelPathInfo>  modelFullPathList;
    @Schema(description = "模型来源bc ---> businessCenter")
    private String modelComeFrom;

    @Schema(description = "object_perspective:业务对象视角  resource_perspective:资源视角")
    private String addSourceType;

    @Schema(description = "模型创建模式：normal-普通模式 ai-ai创建")
    private String createType;

    @Schema(name = "aiModel",description = "ai生成模型信息")
    private Model aiModel;

}
