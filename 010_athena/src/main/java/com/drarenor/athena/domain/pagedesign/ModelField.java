/*
 * Serializable description of one field in a page-design data model, with Lombok generating the
 * accessors, builder and constructors. It holds column attributes, key and default settings,
 * dictionary and association references, and GPT rules, an operation and components, each
 * component tagged with the page it shows on. The rule list and the component set start out null
 * and are created when the first add call finds them null or empty. The component getters pick an
 * entry by its page value, and createGPTModelFieldDto copies a subset of the attributes into a
 * DTO.
 */
package com.drarenor.athena.domain.pagedesign;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.ai.GptComponent;
import com.drarenor.athena.domain.ai.GptOperation;
import com.drarenor.athena.domain.ai.GptRule;
import com.drarenor.athena.dto.ai.GPTModelFieldDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModelField implements Serializable {

    /**
     * Page value that a component's showOnPage can hold, alongside SHOW_ON_EDIT; the getters below
     * compare these values with String.equals.
     */
    public static final String SHOW_ON_BROSE = "browse";

    public static final String SHOW_ON_EDIT = "edit";

    /**
     * 字段名
     */
    private String fieldId;

    /**
     * 显示名
     */
    private String fieldName;

    /**
     * 字段类型
     */
    private String fieldType;

    /**
     * 字段形式
     */
    private String type;

    /**
     * 长度
     */
    private String size;

    /**
     * 精度
     */
    private String scale;

    /**
     * 是否非空
     */
    private Boolean notNull;

    /**
     * 是否唯一
     */
    private Boolean unique;

    /**
     * 是否主键
     */
    private Boolean isPk;

    /**
     * 是否自增
     */
    private Boolean autoIncrement;

    /**
     * 是否业务主键
     */
    private Boolean isBusinessKey;

    /**
     * 默认值
     */
    private String defaultValue;

    /**
     * 默认值数据类型
     */
    private String defaultValueType;

    /**
     * 引用组(ref信息)
     */
    private String quoteGroup;

    /**
     * 关联关系字段 ref信息
     */
    private AssociatedInfo associatedInfo;

    /**
     * 关联关系字段 ref信息
     */
    private List<AssociatedInfo> associatedInfoList;

    /**
     * 是否系统字段
     */
    private Boolean isSystem;

    /**
     * 多语言名称
     */
    private Map<String, Map<String, String>> lang;

    /**
     * 关联表名
     */
    private String associatedTableName;


    private JSONObject alias;

    /**
     * 業務類型ID
     */
    private Long businessTypeId;

    /**
     * 業務類型名稱
     */
    private String businessCode;

    /**
     * 字典設定ID
     */
    private Long dictionaryId;

    /**
     * 字典類型ID
     */
    private String enumValue;

    /**
     * 字典内容
     */
    private String dictionaryContent;

    /**
     * 字典名称
     */
    private String dictionaryName;

    /**
     * 詞典設定ID
     */
    private Long wordDictionaryId;

    /**
     * 字段顺序
     */
    private Double sort;

    /**
     * 字段组别
     */
    private String groupName;

    /**
     * 关联字段逻辑表字段名
     */
    private List<ModelField> children;

    /**
     * 是否选择关联关系 主逻辑表关联字段是否选择
     */
    private Boolean selectedAssociation;

    /**
     * 是否选择 关联字段逻辑表字段名是否选择
     */
    private Boolean selectedField;

    //加载关联关系字段ID 作为关联
    private String joinFieldId;

    //源表ID
    private String sourceFieldId;

    /**
     * Separate Boolean from isBusinessKey, and neither one sets the other; this is the name the
     * prompt in main maps to "是否是业务主键".
     */
    private Boolean businessKey;

    private List<GptRule> rule;

    private GptOperation operation;

    private Set<GptComponent> components;

    private String showOnPage;

    private Boolean queryField;

    /**
     * Not the same field as associatedTableName: the schema in main outputs associatedTable, while
     * its mapping text refers to associatedTableName.
     */
    private String associatedTable;

    /**
     * When the list is null or empty it is replaced by a new ArrayList, so an empty list set from
     * outside stops being the one that receives the rule.
     */
    public void addRule(GptRule rule) {
        if (CollUtil.isEmpty(this.rule)) {
            this.rule = new ArrayList<>();
        }
        this.rule.add(rule);
    }

    /**
     * This prefers the component whose showOnPage is "edit", the same value as SHOW_ON_EDIT. If
     * none matches, it returns whatever element the HashSet iterates first, so that fallback has
     * no fixed order. It returns null when the set is null or empty.
     */
    public GptComponent getComponent() {
        if (components != null) {
            return components.stream().filter(item -> "edit".equals(item.getShowOnPage())).findAny().orElseGet(() -> components.stream().findFirst().orElse(null));
        }
        return null;
    }


    /**
     * Returns the component whose page matches the argument, or else the first element the set
     * iterates. The argument must be non-null whenever the set has elements, since equals is
     * called on it.
     */
    public GptComponent getComponent(String showOnPage) {
        if (components != null) {
            return components.stream().filter(item -> showOnPage.equals(item.getShowOnPage())).findAny().orElseGet(() -> components.stream().findFirst().orElse(null));
        }
        return null;
    }

    /**
     * Unlike getComponent(String), this has no fallback: it returns null when no component matches
     * the page, so callers can tell "missing" from "some other page".
     */
    public GptComponent getPageComponent(String showOnPage) {
        if (components != null) {
            return components.stream().filter(item -> showOnPage.equals(item.getShowOnPage())).findAny().orElse(null);
        }
        return null;
    }

    /**
     * Replaces the whole set with a one-element set. A null argument leaves the current components
     * untouched rather than clearing them.
     */
    public void setComponent(GptComponent component) {
        if (component != null) {
            this.components = new HashSet<>();
            this.components.add(component);
        }
    }

    /**
     * A null or empty set is replaced before adding, so the component always ends up in a set this
     * object created or was given with elements.
     */
    public void addComponent(GptComponent component) {
        if (CollUtil.isEmpty(this.components)) {
            this.components = new HashSet<>();
        }
        this.components.add(component);

    }

    /**
     * A null or empty argument is ignored outright, so it never creates an empty set here;
     * otherwise the elements are merged into the existing or a new set.
     */
    public void addComponents(Set<GptComponent> components) {
        if (CollUtil.isNotEmpty(components)) {
            if (CollUtil.isEmpty(this.components)) {
                this.components = new HashSet<>();
            }
            this.components.addAll(components);
        }
    }


    /**
     * Renames while copying: fieldId becomes the DTO's fieldName and fieldName becomes its
     * fieldDesc. For example, fieldId "order_no" with fieldName "单号" yields fieldName "order_no"
     * and fieldDesc "单号". Fields such as scale, businessKey, defaultValue and components are not
     * carried over.
     */
    public GPTModelFieldDto createGPTModelFieldDto(){
        GPTModelFieldDto gptModelFieldDto = new GPTModelFieldDto();
        gptModelFieldDto.setFieldName(this.fieldId);
        gptModelFieldDto.setFieldDesc(this.fieldName);
        gptModelFieldDto.setFieldType(this.fieldType);
        gptModelFieldDto.setIsPk(this.isPk);
        gptModelFieldDto.setIsSystem(this.isSystem);
        gptModelFieldDto.setLang(this.lang);
        gptModelFieldDto.setNotNull(this.notNull);
        gptModelFieldDto.setSize(this.size);
        gptModelFieldDto.setType(this.type);
        gptModelFieldDto.setUnique(this.unique);
        gptModelFieldDto.setAssociatedInfo(this.associatedInfo);
        gptModelFieldDto.setAutoIncrement(this.autoIncrement);
        gptModelFieldDto.setEnumValue(this.enumValue);
        return gptModelFieldDto;
    }

    /**
     * Concatenates the instruction text with the TypeScript-style schema block and prints the
     * result as a JSON string literal, with the text quoted and its newlines escaped.
     */
    public static void main(String[] args) {
        // The mapping lines tie the Chinese labels to this class's property names. The prompt sets
        // type to COLLECTION when associatedTableName is non-empty and to SIMPLE otherwise.
        String promot = "1.已知表结构与字段名映射如下：\n" +
                "字段名:fieldId\n" +
                "字段注释:fieldName\n" +
                "数据类型:fieldType\n" +
                "长度:size\n" +
                "精度:scale\n" +
                "是否是业务主键:businessKey\n" +
                "是否不可为空:notNull\n" +
                "是否唯一:unique\n" +
                "自动递增:autoIncrement\n" +
                "关联表:associatedTableName\n" +
                "当associatedTableName不为空时，type=COLLECTION,否则type=SIMPLE\n" +
                "2.从用户输入中找到表结构设计；\n" +
                "3.对表结构中的所有字段按照以下schema格式化输出,输出为json格式,放在<json>...</json>中。字段属性参考后文context中输出要求。请不要输出表结构中不存在的字段。\n\n" +
                "```TypeScript\n\n";

        // This block closes the code fence that the prompt opened, so the two strings are only
        // well formed when used together, in this order.
        String context = "fields: Array<{ // 字段列表.\n" +
                "    fieldName: string \n" +
                "    fieldId: string \n" +
                "    fieldType: string\n" +
                "    size: int \n" +
                "    scale: int\n" +
                "    unique: boolean\n" +
                "    businessKey: boolean\n" +
                "    notNull: boolean\n" +
                "    type: string\n" +
                "    associatedTable: string \n" +
                "}>\n" +
                "```";
        String newPrompt = promot + context;
        System.out.println(JSON.toJSONString(newPrompt));
    }
}
