/*
 * Holds one mobile DSL component as a string-keyed map, so it serializes as a plain JSON object
 * while still offering typed properties. Every setter writes both its private field and a map
 * entry under the same name. Every getter reads only the map, so entries put directly or loaded by
 * a JSON parser are visible through the getters. Simple values come back by a cast of the entry,
 * while nested objects and lists are rebuilt by a fastjson round trip that returns a fresh copy on
 * each call. To change a property, call its setter (or put) again; mutating what a getter returned
 * does not change the stored value.
 */
package com.drarenor.athena.domain.dsl.component;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.modeldesign.dateview.MobileField;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class MobileDslComponent extends HashMap<String,Object> {


    /**
     * Each field mirrors the map entry of the same name and is written only by its setter. No
     * getter reads a field, so a value stored with put bypasses the field and the two can differ.
     */
    private String id;
    private String schema;
    private String componentType;
    private String dataType;

    /**
     * The nested component is stored as-is in the map by setData; getData returns a rebuilt copy,
     * not this instance.
     */
    private MobileDslComponent data;


    private String title;
    private String componentId;

    private String cId;

    private JSONObject tipSetting;

    private Boolean isFocusDisplay;

    private Integer buttonLayoutType;

    private Integer cardListType;

    private Integer addCardType;

    private Boolean useTemp;

    private MobileDslComponent cardListData;

    private Boolean titleVisible;

    private String choice;

    private Boolean detailPageSwiper;

    private Boolean canAddOrEditCard;

    private JSONObject addCardButton;

    private Boolean canFilterCard;

    private JSONObject filterCardButton;




    private JSONObject hiddenConfig;

    private String mobilePath;
    private JSONObject lang;

    /**
     * A list of child components. As with the other list properties, the getter returns a newly
     * parsed list, so adding to it leaves the stored list unchanged.
     */
    private List<MobileDslComponent> contentGroup;

    private String pageId;

    private Boolean showMore;

    private String pageBackgroudColor;

    private Boolean disableBuilderActions;

    private String node;

    private String nodePath;

    private List<MobileField> titles;

    private List<MobileField> content;

    private JSONObject detailPage;

    private TmQueryAction dataSource;

    private MobileDslComponent titleSetting;
    private String subTitle;

    private String subTitlePath;

    private MobileDslComponent subTitleSetting;

    private List<Object> buttonList;

    private List<Object> processedConditionList;

    private Integer style;

    private String titleBgColor;

    /**
     * Starts with an empty map, so every getter returns null until the matching key is put.
     */
    public MobileDslComponent() {
    }

    /**
     * Stores the entry through HashMap but returns the new value instead of the previously mapped
     * one, so callers cannot tell from the result whether a key was replaced. Every setter goes
     * through here, so any change to storage in this method affects all properties.
     */
    @Override
    public Object put(String key, Object value) {
        super.put(key, value);
        return value;
    }

    /**
     * The pattern shared by all setters is to assign the field, then put the value under the
     * property's own name. A null argument still creates the key with a null value, so containsKey
     * stays true while the getter returns null.
     */
    public void setId(String id) {
        this.id = id;
        put("id", id);
    }

    public void setSchema(String schema) {
        this.schema = schema;
        put("schema", schema);
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
        put("componentType", componentType);
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
        put("dataType", dataType);
    }

    /**
     * The given component itself is stored, so later changes to it show up in this map and in any
     * copy a later getData call builds.
     */
    public void setData(MobileDslComponent data) {
        this.data = data;
        put("data", data);
    }

    public void setTitle(String title) {
        this.title = title;
        put("title", title);
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
        put("componentId", componentId);
    }

    public void setCId(String cId) {
        this.cId = cId;
        put("cId", cId);
    }

    public void setTipSetting(JSONObject tipSetting) {
        this.tipSetting = tipSetting;
        put("tipSetting", tipSetting);
    }

    public void setIsFocusDisplay(Boolean isFocusDisplay) {
        this.isFocusDisplay = isFocusDisplay;
        put("isFocusDisplay", isFocusDisplay);
    }

    public void setButtonLayoutType(Integer buttonLayoutType) {
        this.buttonLayoutType = buttonLayoutType;
        put("buttonLayoutType", buttonLayoutType);
    }

    public void setCardListType(Integer cardListType) {
        this.cardListType = cardListType;
        put("cardListType", cardListType);
    }

    public void setAddCardType(Integer addCardType) {
        this.addCardType = addCardType;
        put("addCardType", addCardType);
    }

    public void setUseTemp(Boolean useTemp) {
        this.useTemp = useTemp;
        put("useTemp", useTemp);
    }

    public void setCardListData(MobileDslComponent cardListData) {
        this.cardListData = cardListData;
        put("cardListData", cardListData);
    }

    public void setTitleVisible(Boolean titleVisible) {
        this.titleVisible = titleVisible;
        put("titleVisible", titleVisible);
    }

    public void setChoice(String choice) {
        this.choice = choice;
        put("choice", choice);
    }

    public void setDetailPageSwiper(Boolean detailPageSwiper) {
        this.detailPageSwiper = detailPageSwiper;
        put("detailPageSwiper", detailPageSwiper);
    }

    public void setCanAddOrEditCard(Boolean canAddOrEditCard) {
        this.canAddOrEditCard = canAddOrEditCard;
        put("canAddOrEditCard", canAddOrEditCard);
    }

    public void setAddCardButton(JSONObject addCardButton) {
        this.addCardButton = addCardButton;
        put("addCardButton", addCardButton);
    }

    public void setCanFilterCard(Boolean canFilterCard) {
        this.canFilterCard = canFilterCard;
        put("canFilterCard", canFilterCard);
    }

    public void setFilterCardButton(JSONObject filterCardButton) {
        this.filterCardButton = filterCardButton;
        put("filterCardButton", filterCardButton);
    }

    public void setHiddenConfig(JSONObject hiddenConfig) {
        this.hiddenConfig = hiddenConfig;
        put("hiddenConfig", hiddenConfig);
    }

    public void setMobilePath(String mobilePath) {
        this.mobilePath = mobilePath;
        put("mobilePath", mobilePath);
    }

    public void setLang(JSONObject lang) {
        this.lang = lang;
        put("lang", lang);
    }

    /**
     * Stores the caller's list by reference, so mutating that list afterwards changes what
     * getContentGroup rebuilds.
     */
    public void setContentGroup(List<MobileDslComponent> contentGroup) {
        this.contentGroup = contentGroup;
        put("contentGroup", contentGroup);
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
        put("pageId", pageId);
    }

    public void setShowMore(Boolean showMore) {
        this.showMore = showMore;
        put("showMore", showMore);
    }

    /**
     * The map key uses exactly the property's spelling, so code reading the map or its JSON must
     * use pageBackgroudColor as written.
     */
    public void setPageBackgroudColor(String pageBackgroudColor) {
        this.pageBackgroudColor = pageBackgroudColor;
        put("pageBackgroudColor", pageBackgroudColor);
    }

    public void setDisableBuilderActions(Boolean disableBuilderActions) {
        this.disableBuilderActions = disableBuilderActions;
        put("disableBuilderActions", disableBuilderActions);
    }

    public void setNode(String node) {
        this.node = node;
        put("node", node);
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
        put("nodePath", nodePath);
    }

    public void setTitles(List<MobileField> titles) {
        this.titles = titles;
        put("titles", titles);
    }

    public void setContent(List<MobileField> content) {
        this.content = content;
        put("content", content);
    }

    public void setDetailPage(JSONObject detailPage) {
        this.detailPage = detailPage;
        put("detailPage", detailPage);
    }

    public void setDataSource(TmQueryAction dataSource) {
        this.dataSource = dataSource;
        put("dataSource", dataSource);
    }

    public void setTitleSetting(MobileDslComponent titleSetting) {
        this.titleSetting = titleSetting;
        put("titleSetting", titleSetting);
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        put("subTitle", subTitle);
    }

    public void setSubTitlePath(String subTitlePath) {
        this.subTitlePath = subTitlePath;
        put("subTitlePath", subTitlePath);
    }

    public void setSubTitleSetting(MobileDslComponent subTitleSetting) {
        this.subTitleSetting = subTitleSetting;
        put("subTitleSetting", subTitleSetting);
    }

    public void setButtonList(List<Object> buttonList) {
        this.buttonList = buttonList;
        put("buttonList", buttonList);
    }

    public void setProcessedConditionList(List<Object> processedConditionList) {
        this.processedConditionList = processedConditionList;
        put("processedConditionList", processedConditionList);
    }

    public void setStyle(Integer style) {
        this.style = style;
        put("style", style);
    }

    public void setTitleBgColor(String titleBgColor) {
        this.titleBgColor = titleBgColor;
        put("titleBgColor", titleBgColor);
    }

    /**
     * Scalar getters read the map and cast the entry, and a missing key or a null value yields
     * null. A value of another type under the key, for instance an Integer put under id, throws
     * ClassCastException here.
     */
    public String getId() {
        return Objects.nonNull(get("id")) ? (String) get("id") : null;
    }

    public String getSchema() {
        return Objects.nonNull(get("schema")) ? (String) get("schema") : null;
    }

    public String getComponentType() {
        return Objects.nonNull(get("componentType")) ? (String) get("componentType") : null;
    }

    public String getDataType() {
        return Objects.nonNull(get("dataType")) ? (String) get("dataType") : null;
    }

    /**
     * Serializes the stored entry to a JSON string and parses it into a new MobileDslComponent.
     * This accepts either a component set by setData or a plain map loaded from JSON. Each call
     * costs a full round trip and returns a separate copy.
     */
    public MobileDslComponent getData() {
        return Objects.nonNull(get("data")) ? JSONObject.parseObject(JSONObject.toJSONString(get("data")),new TypeReference<MobileDslComponent>(){}) : null;
    }

    public String getTitle() {
        return Objects.nonNull(get("title")) ? (String) get("title") : null;
    }

    public String getComponentId() {
        return Objects.nonNull(get("componentId")) ? (String) get("componentId") : null;
    }

    public String getCId() {
        return Objects.nonNull(get("cId")) ? (String) get("cId") : null;
    }

    /**
     * Returns a copy, so edits to the returned JSONObject are lost unless passed back through
     * setTipSetting.
     */
    public JSONObject getTipSetting() {
        return Objects.nonNull(get("tipSetting")) ? JSONObject.parseObject(JSONObject.toJSONString(get("tipSetting")),new TypeReference<JSONObject>(){}) : null;
    }

    public Boolean getIsFocusDisplay() {
        return Objects.nonNull(get("isFocusDisplay")) ? (Boolean) get("isFocusDisplay") : null;
    }

    /**
     * The cast requires an Integer, so a number stored as a Long, for instance 3L put directly,
     * fails here even though the value would fit.
     */
    public Integer getButtonLayoutType() {
        return Objects.nonNull(get("buttonLayoutType")) ? (Integer) get("buttonLayoutType") : null;
    }

    public Integer getCardListType() {
        return Objects.nonNull(get("cardListType")) ? (Integer) get("cardListType") : null;
    }

    public Integer getAddCardType() {
        return Objects.nonNull(get("addCardType")) ? (Integer) get("addCardType") : null;
    }

    public Boolean getUseTemp() {
        return Objects.nonNull(get("useTemp")) ? (Boolean) get("useTemp") : null;
    }

    public MobileDslComponent getCardListData() {
        return Objects.nonNull(get("cardListData")) ? JSONObject.parseObject(JSONObject.toJSONString(get("cardListData")),new TypeReference<MobileDslComponent>(){}) : null;
    }

    public Boolean getTitleVisible() {
        return Objects.nonNull(get("titleVisible")) ? (Boolean) get("titleVisible") : null;
    }

    public String getChoice() {
        return Objects.nonNull(get("choice")) ? (String) get("choice") : null;
    }

    public Boolean getDetailPageSwiper() {
        return Objects.nonNull(get("detailPageSwiper")) ? (Boolean) get("detailPageSwiper") : null;
    }

    public Boolean getCanAddOrEditCard() {
        return Objects.nonNull(get("canAddOrEditCard")) ? (Boolean) get("canAddOrEditCard") : null;
    }

    public JSONObject getAddCardButton() {
        return Objects.nonNull(get("addCardButton")) ? JSONObject.parseObject(JSONObject.toJSONString(get("addCardButton")),new TypeReference<JSONObject>(){}) : null;
    }

    public Boolean getCanFilterCard() {
        return Objects.nonNull(get("canFilterCard")) ? (Boolean) get("canFilterCard") : null;
    }

    public JSONObject getFilterCardButton() {
        return Objects.nonNull(get("filterCardButton")) ? JSONObject.parseObject(JSONObject.toJSONString(get("filterCardButton")),new TypeReference<JSONObject>(){}):null;
    }

    public JSONObject getHiddenConfig() {
        return Objects.nonNull(get("hiddenConfig")) ? JSONObject.parseObject(JSONObject.toJSONString(get("hiddenConfig")),new TypeReference<JSONObject>(){}) : null;
    }

    public String getMobilePath() {
        return Objects.nonNull(get("mobilePath")) ? (String) get("mobilePath") : null;
    }

    public JSONObject getLang() {
        return Objects.nonNull(get("lang")) ? JSONObject.parseObject(JSONObject.toJSONString(get("lang")),new TypeReference<JSONObject>(){}):null;
    }

    /**
     * The TypeReference keeps the element type, so each element of the rebuilt list is parsed as a
     * MobileDslComponent rather than left as a generic map.
     */
    public List<MobileDslComponent> getContentGroup() {
        return Objects.nonNull(get("contentGroup")) ? JSONObject.parseObject(JSONObject.toJSONString(get("contentGroup")), new TypeReference<List<MobileDslComponent>>(){}) :null;
    }

    public String getPageId() {
        return Objects.nonNull(get("pageId")) ? (String) get("pageId") : null;
    }

    public Boolean getShowMore() {
        return Objects.nonNull(get("showMore")) ? (Boolean) get("showMore"): null;
    }

    public String getPageBackgroudColor() {
        return Objects.nonNull(get("pageBackgroudColor")) ? (String) get("pageBackgroudColor") : null;
    }

    public Boolean getDisableBuilderActions() {
        return Objects.nonNull(get("disableBuilderActions")) ? (Boolean) get("disableBuilderActions") : null;
    }

    public String getNode() {
        return Objects.nonNull(get("node")) ? (String) get("node") : null;
    }

    public String getNodePath() {
        return Objects.nonNull(get("nodePath")) ? (String) get("nodePath") : null;
    }

    /**
     * Rebuilds the list element by element as MobileField objects, so the stored list may hold
     * MobileField instances or plain maps with matching keys.
     */
    public List<MobileField> getTitles() {
        return Objects.nonNull(get("titles")) ? JSONObject.parseObject(JSONObject.toJSONString(get("titles")), new TypeReference<List<MobileField>>(){}) : null;
    }

    public List<MobileField> getContent() {
        return Objects.nonNull(get("content")) ? JSONObject.parseObject(JSONObject.toJSONString(get("content")), new TypeReference<List<MobileField>>(){}) : null;
    }

    public JSONObject getDetailPage() {
        return Objects.nonNull(get("detailPage")) ? JSONObject.parseObject(JSONObject.toJSONString(get("detailPage")),new TypeReference<JSONObject>(){}) : null;
    }

    /**
     * The round trip turns a stored TmQueryAction, or a map with its keys, into a new
     * TmQueryAction and leaves the stored object untouched.
     */
    public TmQueryAction getDataSource() {
        return Objects.nonNull(get("dataSource")) ? JSONObject.parseObject(JSONObject.toJSONString(get("dataSource")),new TypeReference<TmQueryAction>(){}) :null;
    }

    public MobileDslComponent getTitleSetting() {
        return Objects.nonNull(get("titleSetting")) ? JSONObject.parseObject(JSONObject.toJSONString(get("titleSetting")),new TypeReference<MobileDslComponent>(){}) :null;
    }

    public String getSubTitle() {
        return Objects.nonNull(get("subTitle")) ? (String) get("subTitle") : null;
    }

    public String getSubTitlePath() {
        return Objects.nonNull(get("subTitlePath")) ? (String) get("subTitlePath"):null;
    }

    public MobileDslComponent getSubTitleSetting() {
        return Objects.nonNull(get("subTitleSetting")) ? JSONObject.parseObject(JSONObject.toJSONString(get("subTitleSetting")),new TypeReference<MobileDslComponent>(){}) :null;
    }

    /**
     * Parsed as List<Object>, so elements keep no Java type from before storage; a stored list of
     * custom objects comes back as fastjson's generic values, such as a JSONObject for each object
     * element.
     */
    public List<Object> getButtonList() {
        return Objects.nonNull(get("buttonList")) ? JSONObject.parseObject(JSONObject.toJSONString(get("buttonList")),new TypeReference<List<Object>>(){}) :null;
    }

    public List<Object> getProcessedConditionList() {
        return Objects.nonNull(get("processedConditionList")) ? JSONObject.parseObject(JSONObject.toJSONString(get("processedConditionList")),new TypeReference<List<Object>>(){}) :null;
    }

    /**
     * Follows the same cast rule as the other Integer getters: 2 stored as an Integer returns 2,
     * while a Long or a string such as "2" throws.
     */
    public Integer getStyle() {
        return Objects.nonNull(get("style")) ? (Integer) get("style") : null;
    }

    /**
     * Like the other String getters, this casts without conversion, so a non-string value under
     * titleBgColor throws instead of being turned into text.
     */
    public String getTitleBgColor() {
        return Objects.nonNull(get("titleBgColor")) ? (String) get("titleBgColor") : null;
    }
}
