/*
 * Spring Data MongoDB document for a page-design model, stored in the "pageDesignModel"
 * collection, holding its scoping (tenant, service, application, group), the model data, type and
 * status flags, language and switch settings, and the APIs bound to it. Lombok generates the
 * accessors, the chained setters, the constructors and a builder. addRelevanceApiInfo is the only
 * hand-written behaviour: it adds an API binding to bindApiList unless one with the same name and
 * type is already there.
 */
package com.drarenor.athena.domain.modeldesign;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.api.ApiModelInfo;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.util.CollectionUtils;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Document(collection = "pageDesignModel")
@Schema(description = "模型相关信息")
public class PageDesignModel extends MongoBaseDto {


	/**
	 * Allowed values of modelType, matching the four kinds listed in that field's schema
	 * description.
	 */
	public static final String MODEL_TYPE_BASIC = "basic";

	public static final String MODEL_TYPE_PARAM = "param";

	public static final String MODEL_TYPE_TRANSACTION = "transaction";

	public static final String MODEL_TYPE_API = "api";

	/**
	 * Key looked up in customProperties.
	 */
	public static final String CUSTOM_PROPERTIES_TARGET_PROD = "targetProd";

	//模型未作废标记
	public static final Integer EFFICIENT_ABANDON = 0;

	// 模型已作废标记
	public static final Integer INVALID_ABANDON = 1;

	/**
	 * Mongo document key, kept apart from the numeric id below.
	 */
	@Id
	private String objectId;

	@Schema(description = "模型code，表名")
	private String code;

	private Long id;

    @Schema(description = "模型名称")
    private String name;

    /**
	 * 租户ID
	 */
	@Schema(description = "租户Id")
	private String tenantId;

	/**
	 * 服务ID
	 */
	@Schema(description = "后端服务")
	private String serviceCode;

	/**
	* Integer 子表数量
	*/
	@Schema(description = "默认子表数量")
	private Integer subTableCounts;

	/**
	 * 应用ID
	 */
	@Schema(description = "应用code")
	private String application;

    @Schema(description = "模型的数据")
    private Model model;

	/**
	 * Compared against EFFICIENT_ABANDON (0) and INVALID_ABANDON (1).
	 */
	@Schema(description = "是否作废，当前字段仅针对模型驱动数据: 1 为作废数据")
	private Integer abandon;

	@Schema(description = "删除api时候，给的标识 =1 为已经api删除")
	private Integer delApiFlag;

	@Schema(description = "所在分组")
	private String groupCode;

	@Schema(description = "是否依赖地端")
	private Boolean dependOnGroundEnd;

	/**
	 * The TRUE default is applied only by the no-args constructor. Builder and all-args
	 * construction store whatever value is passed, which is null if none is given.
	 */
	@Schema(description = "是否需要创建api，默认true,创建了不可修改")
	private Boolean needCreateApi = Boolean.TRUE;

	@Schema(description = "多语言信息")
	private JSONObject lang;

	@Schema(description = "basic基础档模型，param参数档模型，transaction交易档模型，api 模型")
	private String modelType;

	/*
	* 模型关联的业务code
	* */
	@Schema(description = "关联的业务code")
	private String relateBusinessCode;

	@Schema(description = "当前模型来源，来自公共应用的是“commonApp”，其他的空")
	private String source;

	@Schema(description = "开关配置 dataPermission:N,数据权限，Y启用、N关闭(默认) triggerEvent:N 触发事件，Y启用、N关闭(默认)")
	private JSONObject switchCfg;

	@Schema(description = "自定义配置,创建模型时候的自定义配置, 编译时候放在schema里面")
	private Map<String,String> customProperties;

	@Schema(description = "模型来源 api/manual")
	private String generateModelSource;

	@Schema(description = "模型来源bc ---> businessCenter")
	private String modelComeFrom;

	@Schema(description = "关联api信息")
	private List<RelevanceApiInfo> bindApiList;

	/**
	 * 主api名称
	 */
	@Schema(description = "主api名称")
	private String apiName;

	/**
	 * 主api类型
	 */
	@Schema(description = "主api类型")
	private String apiType;

	@Schema(description = "子表涉及对应的path List")
	private List<ApiModelInfo.ModelPathInfo> modelFullPathList;

	/**
	* object_perspective(业务对象视角) resource_perspective(资源视角)
	*/
	@Schema(description = "object_perspective:业务对象视角  resource_perspective:资源视角")
	private String addSourceType;

	/*
	* 资源树需求返回给前端
	* */
	@Schema(description = "资源树需求返回给前端")
	private String modelPath;

	@Schema(description = "后端记录相关配置信息")
	private Map<String, Object> extProperties;

	/**
	 * 绑定API
	 */
	public void addRelevanceApiInfo(RelevanceApiInfo relevanceApiInfo) {

		// A null or empty list is replaced by a fresh ArrayList so the add below always has a list
		// to append to.
		if (CollectionUtils.isEmpty(this.bindApiList)) {
			this.bindApiList = new ArrayList<>();
		}

		// Linear scan over the bindings. A match needs both apiName and apiType equal, and equals
		// is called on the stored entry's values, so those must be non-null.
		for (RelevanceApiInfo apiInfo : bindApiList) {
			//模型绑定api 同一个api只会绑定一次
			if (apiInfo.getApiName().equals(relevanceApiInfo.getApiName())
			&& apiInfo.getApiType().equals(relevanceApiInfo.getApiType())) {
				// A duplicate leaves the list unchanged and the caller gets no signal. For
				// example, adding ("getUser", "query") twice keeps one entry.
				return;
			}
		}

		// The argument object itself is stored, so later changes to it show up in this model.
		this.bindApiList.add(relevanceApiInfo);
	}
}
