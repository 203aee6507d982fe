package com.drarenor.athena.service.businessData;

import cn.hutool.core.util.ReflectUtil;

import com.drarenor.athena.dto.businessData.BusinessDataDto;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads business data through its operate and rewrites it for another use (another application,
 * another code) before the caller writes it back with the same operate.
 */
public abstract class AbstractBusinessDataHandle<K, V extends BusinessDataDto> {

    public static final String TARGET_APPLICATION = "targetApplication";
    private static final List<String> APPLICATION_FIELDS = List.of("application", "appCode", "applicationCode");

    public abstract AbstractBusinessDataOperate<K, V> getAbstractBusinessDataOperate();

    /**
     * Rewrites the data in place and returns it (null stays null).
     */
    public abstract V businessDataHandle(V businessDataDto, Map<String, Object> params);

    public V dealOneBusinessData(K code, String application, Map<String, Object> params) {
        V businessData = getAbstractBusinessDataOperate().doCollectOne(code, application);
        return businessData == null ? null : businessDataHandle(businessData, params);
    }

    public List<V> dealAllBusinessData(String application, Map<String, Object> params) {
        List<V> result = new ArrayList<>();
        for (V businessData : getAbstractBusinessDataOperate().doCollectAll(application)) {
            result.add(businessDataHandle(businessData, params));
        }
        return result;
    }

    /**
     * Makes the data a new copy in params.targetApplication: every record it holds (its own fields,
     * the BusinessDataDto parts and the lists of them, walked down) loses its objectId, so the write
     * gives it a new one, and gets the target in its application field (application, appCode or
     * applicationCode, whichever it has). Without a target the application fields are kept.
     */
    protected static void toApplication(Object data, Map<String, Object> params) {
        if (data == null) {
            return;
        }
        if (data instanceof Collection<?> records) {
            records.forEach(r -> toApplication(r, params));
            return;
        }
        if (data instanceof Map<?, ?> records) {
            records.values().forEach(r -> toApplication(r, params));
            return;
        }
        if (data instanceof BusinessDataDto || data.getClass().getPackageName().equals(BusinessDataDto.class.getPackageName())) {
            for (Field field : ReflectUtil.getFields(data.getClass())) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    toApplication(ReflectUtil.getFieldValue(data, field), params);
                }
            }
            return;
        }
        if (!data.getClass().getName().startsWith("com.drarenor.athena.")) {
            return;
        }
        if (ReflectUtil.hasField(data.getClass(), "objectId")) {
            ReflectUtil.setFieldValue(data, "objectId", null);
        }
        Object targetApplication = params == null ? null : params.get(TARGET_APPLICATION);
        if (targetApplication != null) {
            for (String applicationField : APPLICATION_FIELDS) {
                if (ReflectUtil.hasField(data.getClass(), applicationField)) {
                    ReflectUtil.setFieldValue(data, applicationField, targetApplication);
                }
            }
        }
    }
}
