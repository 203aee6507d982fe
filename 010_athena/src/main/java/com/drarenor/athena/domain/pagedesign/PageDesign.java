package com.drarenor.athena.domain.pagedesign;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.domain.approve.Approve;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.DslMobile;
import com.drarenor.athena.domain.form.Form;
import com.drarenor.athena.domain.form.FormFieldAuth;
import com.drarenor.athena.domain.form.LaunchProject;
import com.drarenor.athena.domain.form.StateManagement;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 页面设计执行对象
 */
@Data
@Accessors(chain = true)
@Document(collection = "pageDesign")
public class PageDesign extends MongoBaseDto {

    /**
     * Category copied onto the activity when the page design's type equals this value;
     * createActivityDtoOfDateEntry compares type against it.
     */
    public final static String DESIGNER_SIGN_DOCUMENT_CATEGORY = "DESIGNER-SIGN-DOCUMENT";

    /**
     * Fallback category for the activity whenever type differs from
     * DESIGNER_SIGN_DOCUMENT_CATEGORY, including when type is null.
     */
    public final static String DESIGNER_DOCUMENT_CATEGORY = "DESIGNER-DOCUMENT";

    /** 主键ID */
    @Id
    private String objectId;

    /** 编码 */
    private String code;

    /** 所属应用 */
    private String application;

    /** 节点名称 */
    private String name;

    /** 节点名称多语言 */
    private Map<String, MultiLanguageDTO> lang;
    /** 功能关联的表单基础配置信息 */
    private Form form;

    /** PC端中间接点组件DSL元数据 */
    private Dsl pageDsl;

    /** 行动端详情页组件DSL元数据 */
    private DslMobile detailDslMobile;
    /** 行动端中间接点组件DSL元数据 */
    private DslMobile pageDslMobile;

    /** PC端详情页组件DSL元数据 */
    private Dsl detailDsl;

    /** 审批设置*/
    private Approve approve;

    /** 字段权限设置 */
    private List<FormFieldAuth> fieldAuth;

    /** 状态管理 */
    private StateManagement extendedFields;

    /** 发起任务 */
    private LaunchProject launchProject;

    /** 类型 */
    private String type;

    private Model model;

    /**  设计器/ESB */
    private String sourceType;

    /**  是否接地端埋点 */
    private Boolean dependOnGroundEnd;

    /**  权限前缀 */
    private String authorityPrefix;

    /** 是否废弃 */
    private Integer abandon;

    /** 逻辑删除 */
    private Boolean isDeleted;

    /** 是否生成链接 */
    private Boolean generateDslAction;

    /** 微服务标识 */
    private String serviceCode;

    /** 简单实体领域模型编码 如: product */
    private String simpleModelCode;

    /** 领域模型微服务编码 */
    private String simpleModelServiceCode;

    /** 简单实体领域模型ID */
    private Long simpleModelId;

    /** 是否需要支持导航动作 */
    private Boolean supportNavigateFlag = false;

    /** 导航领域模型编码 如: product */
    private String navigateModelCode;

    /** 导航领域微服务编码 */
    private String navigateModelServiceCode;

    /** 导航实体领域模型ID */
    private Long navigateModelId;

    /** 所属分类 */
    private String category;

    /**  简单实体领域主模型： 是否系统自动生成页面设计器实例 / 业务实体： 是否整合流程带创建的 */
    private Boolean autoGenerateFlag;

    /** 业务实体 编号 */
    private String businessCode;

//    简单实体 / 业务实体
    private String modelType;

//    简单实体 是否需要管控状态判断基础功能
    private Boolean manageStatusNeeded;

//    所属租户
    private String tenantId = "SYSTEM";

//    点击按钮时的permissionId
    private String actionId;

//    页面用途 creation/edit/(空)
    private String workType;

//    标识是否由运维业务/编排业务生成页面
    private Boolean comeFromBusinessFlag = false;

//    页面设计器版本：saas-studio(saas制版本)
    private String pageDesignVersion;
//    同im多语言
    private List<PageUIElement> pageUIElement;

//    主数据是否来自数据源名称
    private Boolean masterFromDataSourceName;

//    系统表格操作项模板关系
    private List<OperateTemplateRelate> operateTemplateRelates;
//    定制表格操作项模板关系
    private List<OperateTemplateRelate> operateCustomTemplateRelates;

//    按钮iam
    private List<ButtonPermissionDefinition> iamCondition;

    private Boolean customComponentContainsFlag;

    private List<CustomComponent> customComponents;

    private String indexDirection;

    private String addPageDesignType;


    /**
     * Description 根据{@link PageDesign}的数据生成一个数据录入ActivityDto对象
     */
    public ActivityDto createActivityDtoOfDateEntry() {
        // Precondition: form must be set, because its form name is read on the next line with no
        // null check.
        Form form = this.getForm();
        MultiLanguageDTO<String> formName = form.getFormName();
        Map<String, Map<String, String>> lang = new HashMap<>();
        // Serializes the form name to JSON and parses it back, so the multi-language DTO becomes a
        // plain map keyed by its serialized property names; that map is stored under the "name"
        // key of the activity's lang.
        lang.put("name",JSON.parseObject(JSON.toJSONString(formName),Map.class));

        ActivityDto activityDto = new ActivityDto();
//      数据录入
        activityDto.setPattern("DATA_ENTRY");
        // Only the sign-document type passes through as its own category. For example, type
        // "DESIGNER-SIGN-DOCUMENT" gives that same category, while type "X" or null gives
        // "DESIGNER-DOCUMENT".
        activityDto.setCategory(DESIGNER_SIGN_DOCUMENT_CATEGORY.equals(this.getType()) ? this.getType() : DESIGNER_DOCUMENT_CATEGORY);

        activityDto.setDependOnGroundEnd(this.getDependOnGroundEnd());
        activityDto.setAuthorityPrefix(this.getAuthorityPrefix());
        activityDto.setApplicationName(this.getApplication());
        // The activity name is the zh_CN text of the form name and stays null when that text is
        // absent; the other languages reach the activity only through lang.
        activityDto.setName(formName.getZh_CN() == null ? null : formName.getZh_CN());
        activityDto.setLang(lang);
        activityDto.setCode(this.getCode());

        // Service and model identifiers are copied unchanged, so null values here stay null on the
        // activity. The returned DTO is not saved by this method.
        activityDto.setServiceCode(this.getServiceCode());
        activityDto.setSimpleModelId(this.getSimpleModelId());
        activityDto.setSimpleModelServiceCode(this.getSimpleModelServiceCode());
        activityDto.setSimpleModelCode(this.getSimpleModelCode());
        activityDto.setNavigateModelId(this.getNavigateModelId());
        activityDto.setNavigateModelServiceCode(this.getNavigateModelServiceCode());
        activityDto.setNavigateModelCode(this.getNavigateModelCode());
        activityDto.setModelType(this.getModelType());

        return activityDto;

    }

    /**
     * Turns this instance into a new page design for the given activity: the code, name and tenant
     * come from the activity, and the other fields keep their current values.
     */
    public void formatNew(Neo4jActivity neo4jActivity) {
        // Clears the id so saving treats this as a new document and does not overwrite the one it
        // was copied from; Spring Data MongoDB generates an id for a null @Id on insert.
        this.objectId = null;
        this.code = neo4jActivity.getCode();
        this.name = neo4jActivity.getName();
        // Replaces the default "SYSTEM" tenant with the activity's tenant, even when the
        // activity's tenant is null.
        this.tenantId = neo4jActivity.getTenantId();

        //补充创建者信息
        UserHelper.fillCreateInfo(this);
        // Edit info is filled right after create info, so a freshly formatted record carries both.
        UserHelper.fillEditInfo(this);
    }

}
