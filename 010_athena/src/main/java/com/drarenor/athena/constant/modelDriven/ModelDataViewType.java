/*
 * Builds the default data views for a model from one of three enum tables, chosen by model type.
 * generateCreateDataViews sends "basic", "param" or "transaction" to the matching enum's
 * generator. That generator walks its constants in declaration order and turns each one into a
 * CreateDataView. Each view's plain and multilingual descriptions are %s templates filled with the
 * model name from nameLang, and the shared handleDescLang does the per-language filling. No state
 * is kept between calls; each call builds new view objects, though a view's lang map may be the
 * constant's own map.
 */
package com.drarenor.athena.constant.modelDriven;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.modeldesign.dateview.CreateDataView;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Abstract, so it cannot be instantiated directly, and every member is static; it only groups the
 * three view tables and the dispatcher.
 */
public abstract class ModelDataViewType {
    @Getter
    public enum BasicDataViewEnum {
        ALL(1, "全部", "all", "全部%s", "", "",
                ImmutableMap.of("name", new MultiLanguageDTO().setZh_CN("全部").setZh_TW("全部").setEn_US("All"),
                        "description", new MultiLanguageDTO().setZh_CN("全部%s").setZh_TW("全部%s").setEn_US("All %s"))),
        VALID(3, "生效", "valid", "生效%s", "manage_status", "Y",
                ImmutableMap.of("name", new MultiLanguageDTO().setZh_CN("生效").setZh_TW("生效").setEn_US("valid"),
                        "description", new MultiLanguageDTO().setZh_CN("生效%s").setZh_TW("生效%s").setEn_US("valid %s"))),
        INVALID(4, "失效", "invalid", "失效%s", "manage_status", "V",
                ImmutableMap.of("name", new MultiLanguageDTO().setZh_CN("失效").setZh_TW("失效").setEn_US("invalid"),
                        "description", new MultiLanguageDTO().setZh_CN("失效%s").setZh_TW("失效%s").setEn_US("invalid %s")));

        private int sort;
        private String name;
        private String value;
        private String description;
        /**
         * queryField and queryValue pair a column name with the code for that view, and ALL sets
         * both to empty strings. Only queryValue is copied into a generated view.
         */
        private String queryField;
        private String queryValue;
        /**
         * Maps "name" and "description" to per-language texts. The description texts hold a %s for
         * the model name, which handleDescLang fills in.
         */
        private Map<String, MultiLanguageDTO> lang;

        BasicDataViewEnum(int sort, String name, String value, String description, String queryField, String queryValue, Map<String, MultiLanguageDTO> lang) {
            this.sort = sort;
            this.name = name;
            this.value = value;
            this.description = description;
            this.queryField = queryField;
            this.queryValue = queryValue;
            this.lang = lang;
        }

        /**
         * Builds one view per constant in declaration order: ALL, VALID, INVALID. The plain
         * description is filled with the zh_CN name, so zh_CN "订单" makes "生效订单". If nameLang is
         * null the name is "" and the description is just "生效". If nameLang lacks zh_CN, getString
         * returns null, which String.format prints as "null".
         */
        public static List<CreateDataView> generateBasicDataViews(JSONObject nameLang){
            List<CreateDataView> createDataViews = new ArrayList<>();
            String pageDesignName = nameLang==null?"":nameLang.getString("zh_CN");
            for (BasicDataViewEnum basicDataViewEnum : BasicDataViewEnum.values()){
                CreateDataView createDataView = new CreateDataView();
                createDataView.setName(basicDataViewEnum.getName());
                createDataView.setDataViewType(basicDataViewEnum.getValue());
                createDataView.setDescription(String.format(basicDataViewEnum.getDescription(), pageDesignName));
                createDataView.setQueryValue(basicDataViewEnum.getQueryValue());
                createDataView.setLang(handleDescLang(basicDataViewEnum.getLang(), nameLang));
                createDataViews.add(createDataView);
            }
            return createDataViews;
        }
    }

    /**
     * Default views for param models. This is the basic table plus INEFFECTIVE (sort 2, query
     * value "N"), four constants in all.
     */
    @Getter
    public enum ParamDataViewEnum {
        ALL(1, "全部", "all", "全部%s", "", "",
                ImmutableMap.of("name", new MultiLanguageDTO().setZh_CN("全部").setZh_TW("全部").setEn_US("All"),
                        "description", new MultiLanguageDTO().setZh_CN("全部%s").setZh_TW("全部%s").setEn_US("All %s"))),
        /**
         * Like the other constants, this plain description takes the name through %s, as does its
         * lang description.
         */
        INEFFECTIVE(2, "未生效", "ineffective", "未生效%s", "manage_status", "N",
                ImmutableMap.of("name", new MultiLanguageDTO().setZh_CN("未生效").setZh_TW("未生效").setEn_US("ineffective"),
                        "description", new MultiLanguageDTO().setZh_CN("未生效%s").setZh_TW("未生效%s").setEn_US("ineffective %s"))),
        VALID(3, "生效", "valid", "生效%s", "manage_status", "Y",
                ImmutableMap.of("name", new MultiLanguageDTO().setZh_CN("生效").setZh_TW("生效").setEn_US("valid"),
                        "description", new MultiLanguageDTO().setZh_CN("生效%s").setZh_TW("生效%s").setEn_US("valid %s"))),
        INVALID(4, "失效", "invalid", "失效%s", "manage_status", "V",
                ImmutableMap.of("name", new MultiLanguageDTO().setZh_CN("失效").setZh_TW("失效").setEn_US("invalid"),
                        "description", new MultiLanguageDTO().setZh_CN("失效%s").setZh_TW("失效%s").setEn_US("invalid %s")));

        private int sort;
        private String name;
        private String value;
        private String description;
        private String queryField;
        private String queryValue;
        private Map<String, MultiLanguageDTO> lang;

        ParamDataViewEnum(int sort, String name, String value, String description, String queryField, String queryValue, Map<String, MultiLanguageDTO> lang) {
            this.sort = sort;
            this.name = name;
            this.value = value;
            this.description = description;
            this.queryField = queryField;
            this.queryValue = queryValue;
            this.lang = lang;
        }

        /**
         * Follows the same flow as the basic generator, but reads the name inside the loop, once
         * per constant; for a given nameLang the result is the same. Output order is ALL,
         * INEFFECTIVE, VALID, INVALID.
         */
        public static List<CreateDataView> generateParamDataViews(JSONObject nameLang){
            List<CreateDataView> createDataViews = new ArrayList<>();
            for (ParamDataViewEnum paramDataViewEnum : ParamDataViewEnum.values()){
                String name = "";
                if(nameLang != null) {
                    name = nameLang.getString("zh_CN");
                }
                CreateDataView createDataView = new CreateDataView();
                createDataView.setName(paramDataViewEnum.getName());
                createDataView.setDataViewType(paramDataViewEnum.getValue());
                createDataView.setDescription(String.format(paramDataViewEnum.getDescription(), name));
                createDataView.setQueryValue(paramDataViewEnum.getQueryValue());
                createDataView.setLang(handleDescLang(paramDataViewEnum.getLang(), nameLang));
                createDataViews.add(createDataView);
            }
            return createDataViews;
        }
    }

    /**
     * Default views for transaction models, using the same manage_status column with codes Y, N
     * and V. The names are its own, and unlike the other tables its zh_TW texts differ from zh_CN.
     */
    @Getter
    public enum TransactionDataViewEnum {
        ALL(1, "全部", "all", "全部%s", "", "",
                ImmutableMap.of("name", new MultiLanguageDTO().setZh_CN("全部").setZh_TW("全部").setEn_US("All"),
                        "description", new MultiLanguageDTO().setZh_CN("全部%s").setZh_TW("全部%s").setEn_US("All %s"))),
        CHECKED(2, "已审核", "checked", "已审核%s", "manage_status", "Y",
                ImmutableMap.of("name", new MultiLanguageDTO().setZh_CN("已审核").setZh_TW("已審核").setEn_US("checked"),
                        "description", new MultiLanguageDTO().setZh_CN("已审核%s").setZh_TW("已審核%s").setEn_US("checked %s"))),
        UNCHECK(3, "未审核", "uncheck", "未审核%s", "manage_status", "N",
                ImmutableMap.of("name", new MultiLanguageDTO().setZh_CN("未审核").setZh_TW("未審核").setEn_US("uncheck"),
                        "description", new MultiLanguageDTO().setZh_CN("未审核%s").setZh_TW("未審核%s").setEn_US("uncheck %s"))),
        CANCELED(4, "已作废", "cancelled", "已作废%s", "manage_status", "V",
                ImmutableMap.of("name", new MultiLanguageDTO().setZh_CN("已作废").setZh_TW("已作廢").setEn_US("cancelled"),
                        "description", new MultiLanguageDTO().setZh_CN("已作废%s").setZh_TW("已作廢%s").setEn_US("cancelled %s")));

        private int sort;
        private String name;
        private String value;
        private String description;
        private String queryField;
        private String queryValue;
        private Map<String, MultiLanguageDTO> lang;


        TransactionDataViewEnum(int sort, String name, String value, String description, String queryField, String queryValue, Map<String, MultiLanguageDTO> lang) {
            this.sort = sort;
            this.name = name;
            this.value = value;
            this.description = description;
            this.queryField = queryField;
            this.queryValue = queryValue;
            this.lang = lang;
        }

        /**
         * Builds four views in the order ALL, CHECKED, UNCHECK, CANCELED. CANCELED's dataViewType
         * is "cancelled", spelled differently from the constant name, so match views on
         * getValue(), not name().
         */
        public static List<CreateDataView> generateTransactionDataViews(JSONObject nameLang){
            String pageDesignName = nameLang==null?"":nameLang.getString("zh_CN");
            List<CreateDataView> createDataViews = new ArrayList<>();
            for (TransactionDataViewEnum transactionDataViewEnum : TransactionDataViewEnum.values()){
                CreateDataView createDataView = new CreateDataView();
                createDataView.setName(transactionDataViewEnum.getName());
                createDataView.setDataViewType(transactionDataViewEnum.getValue());
                createDataView.setDescription(String.format(transactionDataViewEnum.getDescription(), pageDesignName));
                createDataView.setQueryValue(transactionDataViewEnum.getQueryValue());
                createDataView.setLang(handleDescLang(transactionDataViewEnum.getLang(), nameLang));
                createDataViews.add(createDataView);
            }
            return createDataViews;
        }
    }

    // Returns a copy of lang whose description texts are filled with the localized names
    private static Map<String, MultiLanguageDTO> handleDescLang(Map<String, MultiLanguageDTO> lang, JSONObject nameLang){
        // With no nameLang, the constant's own immutable map is returned as is, so its description
        // texts keep the raw %s.
        if(nameLang == null) return lang;
        // The copy is a mutable HashMap, so replacing "description" leaves the immutable map held
        // by the constant unchanged. The "name" entry still refers to the constant's shared
        // MultiLanguageDTO.
        Map<String, MultiLanguageDTO> langTarget = new HashMap<>();
        langTarget.putAll(lang);
        MultiLanguageDTO descLang = lang.get("description");
        MultiLanguageDTO descLangTarget = new MultiLanguageDTO();
        // Each language fills its own template from the matching key of nameLang, so "valid %s"
        // with en_US "Order" gives "valid Order". A missing key yields null, formatted as "null".
        // Every constant's map has a description entry, so descLang is non-null here.
        descLangTarget.setZh_CN(String.format((String) descLang.getZh_CN(), nameLang.getString("zh_CN")));
        descLangTarget.setZh_TW(String.format((String) descLang.getZh_TW(), nameLang.getString("zh_TW")));
        descLangTarget.setEn_US(String.format((String) descLang.getEn_US(), nameLang.getString("en_US")));
        langTarget.put("description", descLangTarget);

        return langTarget;
    }

    /**
     * modelType must be non-null, since equals is called on it, and matching is exact and
     * case-sensitive. Each call uses only one table.
     */
    public static List<CreateDataView> generateCreateDataViews(String modelType, JSONObject nameLang){
        List<CreateDataView> createDataViews = new ArrayList<>();
        if(modelType.equals("basic")){
            createDataViews.addAll(BasicDataViewEnum.generateBasicDataViews(nameLang));
        }else if(modelType.equals("param")){
            createDataViews.addAll(ParamDataViewEnum.generateParamDataViews(nameLang));
        }else if(modelType.equals("transaction")){
            createDataViews.addAll(TransactionDataViewEnum.generateTransactionDataViews(nameLang));
        }else{
            // Any other model type yields a fresh empty list rather than an error.
            return new ArrayList<>();
        }
        return createDataViews;
    }
}
