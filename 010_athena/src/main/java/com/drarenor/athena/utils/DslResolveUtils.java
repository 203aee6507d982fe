/*
 * Collects the custom components of a page DSL by walking each layout array. A component whose
 * type is outside the preset standard types is recorded as a CustomComponent. A standard component
 * whose type is also a container type is searched through its array-valued fields, except fields
 * named in the remove keys. The three lists are read as comma-separated presets on each call.
 * Container types and remove keys fall back to Constant lists, but with no standard-type preset
 * nothing is collected.
 */
package com.drarenor.athena.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.constant.Constant;
import com.drarenor.athena.domain.pagedesign.CustomComponent;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.service.presetData.PresetDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the custom (non-standard) components in a page's DSL. A component whose type is not one of
 * the system's standard types is custom; the components inside a system container (and its other
 * nested arrays, apart from the container's remove keys) are looked at as well.
 */
@Component
public class DslResolveUtils {
    /**
     * Preset keys read through PresetDataService; each value is a comma-separated list of
     * component types or field names.
     */
    private static final String STANDARD_TYPES_KEY = "system_standard_component_type";
    private static final String CONTAINER_TYPES_KEY = "system_container_component_type";
    private static final String CONTAINER_REMOVE_KEYS_KEY = "system_container_component_removekeys";

    @Autowired
    private PresetDataService presetDataService;

    /**
     * The custom components of a page design's UI elements (elements.layout of each).
     */
    public List<CustomComponent> getCustomComponent4Dsl(String pageName, String category, List<PageUIElement> pageUIElements, PageDesign pageDesign) {
        List<CustomComponent> components = new ArrayList<>();
        // No default is given for standard types, so a missing preset yields null and the method
        // returns an empty list instead of treating every component as custom.
        Set<String> standardTypes = presetSet(STANDARD_TYPES_KEY, null);
        if (standardTypes == null || pageUIElements == null) {
            return components;
        }
        Set<String> containerTypes = presetSet(CONTAINER_TYPES_KEY, Constant.SYSTEM_CONTAINER_COMPONENT_TYPE_LIST);
        Set<String> removeKeys = presetSet(CONTAINER_REMOVE_KEYS_KEY, Constant.SYSTEM_CONTAINER_COMPONENT_REMOVEKEY_LIST);
        for (PageUIElement pageUIElement : pageUIElements) {
            // The element is serialized and parsed again so that its elements property can be read
            // as a JSONObject whatever its Java type. A missing elements is skipped, and a missing
            // layout is ignored by the traversal.
            JSONObject elements = JSONObject.parseObject(JSON.toJSONString(pageUIElement)).getJSONObject("elements");
            if (elements != null) {
                traverseCustomComponent(pageName, elements.getJSONArray("layout"), standardTypes, category, components, containerTypes, removeKeys);
            }
        }
        return components;
    }

    /**
     * The custom components of a statement's condition page (pages."condition-detail".layout).
     */
    public List<CustomComponent> getCustomComponent4Dsl(String pageName, String category, JSONObject pages, ActivityConfig activityConfig) {
        List<CustomComponent> components = new ArrayList<>();
        Set<String> standardTypes = presetSet(STANDARD_TYPES_KEY, null);
        // A null pages, or a pages without condition-detail, yields an empty list.
        JSONObject conditionDetail = pages == null ? null : pages.getJSONObject("condition-detail");
        if (standardTypes == null || conditionDetail == null) {
            return components;
        }
        traverseCustomComponent(pageName, conditionDetail.getJSONArray("layout"), standardTypes, category, components,
                presetSet(CONTAINER_TYPES_KEY, Constant.SYSTEM_CONTAINER_COMPONENT_TYPE_LIST),
                presetSet(CONTAINER_REMOVE_KEYS_KEY, Constant.SYSTEM_CONTAINER_COMPONENT_REMOVEKEY_LIST));
        return components;
    }

    /**
     * The name comes from the component's headerName, which is null when that field is absent.
     */
    public static CustomComponent createCustomComponent(String pageName, JSONObject component, String category, String type) {
        CustomComponent customComponent = new CustomComponent();
        customComponent.setName(component.getString("headerName"));
        customComponent.setPageName(pageName);
        customComponent.setCategory(category);
        customComponent.setType(type);
        return customComponent;
    }

    public static void traverseCustomComponent(String pageName, JSONArray layout, Set<String> standardComponentTypes, String category,
                                               List<CustomComponent> customComponents, Set<String> systemContainerComponent,
                                               Set<String> systemContainerComponentRemove) {
        if (layout == null) {
            return;
        }
        for (Object item : layout) {
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject component = (JSONObject) item;
            String type = component.getString("type");
            // Order matters here. A non-standard type is recorded and never searched, even if it
            // is also a container type; only a standard container is walked. A component without a
            // type is not recorded, and it is searched only if the container set contains null.
            if (type != null && !standardComponentTypes.contains(type)) {
                customComponents.add(createCustomComponent(pageName, component, category, type));
            } else if (systemContainerComponent.contains(type)) {
                for (Map.Entry<String, Object> entry : component.entrySet()) {
                    // Every array field is searched, not one fixed key, and remove keys exclude
                    // named arrays. For example, with remove key "columns", a container holding
                    // "children":[...] and "columns":[...] is searched only through children.
                    if (entry.getValue() instanceof JSONArray && !systemContainerComponentRemove.contains(entry.getKey())) {
                        traverseCustomComponent(pageName, (JSONArray) entry.getValue(), standardComponentTypes, category,
                                customComponents, systemContainerComponent, systemContainerComponentRemove);
                    }
                }
            }
        }
    }

    /**
     * A comma-separated preset value as a set; the default where the preset is missing.
     */
    private Set<String> presetSet(String key, List<String> defaults) {
        PresetData presetData = presetDataService.getPresetDataObject(key);
        if (presetData == null || presetData.getValue() == null) {
            return defaults == null ? null : new HashSet<>(defaults);
        }
        // Values are split on commas without trimming, so "a, b" yields "a" and " b", and the
        // second does not match type b.
        return new HashSet<>(Arrays.asList(presetData.getValue().split(",")));
    }
}
