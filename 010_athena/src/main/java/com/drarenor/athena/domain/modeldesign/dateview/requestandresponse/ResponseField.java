/*
 * Holds one node of the selectable field tree for a data view: a field's name, its value and model
 * types, titles with per-language variants, paths, reference flags and dropdown options. Child
 * fields sit in relateSubField, which nests further ResponseField nodes to any depth. Lombok @Data
 * generates getters, setters, equals, hashCode and toString.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 数据视图可选字段树定义
 */
@Data
public class ResponseField {

	/** 字段名称 **/
	private String data_name;

	/** 字段value类型 **/
	private String data_type;

	/** 模型中的data_type值 **/
	private String model_data_type;

	/** 字段值的数据结构 **/
	private String field_type;

	/** 字段描述 **/
	private String description;

	/** 字段标题 **/
	private String alias;

	/** 字段标题的其他语言数据 **/
	private Map<String, MultiLanguageDTO> lang;

	/** 字段全路径 **/
	private String fullPath;

	/** dap全路径 **/
	private String dapFullPath;

	/** 字段是否必填项，默认false **/
	private Boolean required = false;

	/** 字段是否引用于其他模型-关联字段 **/
	private Boolean isQuote;

	/** 是否选中search按钮 **/
	private Boolean isQuoteSearch;

	/** 是否多级关联 **/
	private Boolean isJoinField;

	/** 多级引用所属的组 **/
	private String quoteGroup;

	/** 关联字段的记录id **/
	private String sourceFieldId;

	/** 是否为集合标识 **/
	private Boolean is_collection;

	/** 当前所在的数据表名称 **/
	private String current_table;

	/** 查询table路径 **/
	private String search_table_path;

	/** 是否查询主键 **/
	private Boolean is_datakey;

	/** 关联的子字段 **/
	private List<ResponseField> relateSubField;

	/** 下拉选项 **/
	private List<SelectOptionDSL> options;

	/** 前端设置关联数据类型的key **/
	private String enumKey;

	/**
	 * Unlike required, which starts false, this flag and every other Boolean here stay null until
	 * set.
	 */
	private Boolean showSignOff;

	/** 关联表名 **/
	private String relateTableName;

}
