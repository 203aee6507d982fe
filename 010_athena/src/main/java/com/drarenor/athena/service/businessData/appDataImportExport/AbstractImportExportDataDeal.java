package com.drarenor.athena.service.businessData.appDataImportExport;

import cn.hutool.core.bean.BeanUtil;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.service.businessData.AbstractBusinessDataHandle;
import com.drarenor.athena.service.businessData.AbstractBusinessDataOperate;

import java.util.HashMap;
import java.util.Map;

/**
 * Prepares business data read from one application to be written as new data of
 * params.targetApplication (the export/import and copy of app data): every record gets a new
 * objectId and the target application, and the codes it refers to are renamed through
 * params.actionIdMap, params.dataStateCodeMap and the kind's own renames (codeMapping).
 */
public abstract class AbstractImportExportDataDeal<V extends BusinessDataDto> extends AbstractBusinessDataHandle<String, V> {

    private final AbstractBusinessDataOperate<String, V> operate;

    protected AbstractImportExportDataDeal(AbstractBusinessDataOperate<String, V> operate) {
        this.operate = operate;
    }

    @Override
    public AbstractBusinessDataOperate<String, V> getAbstractBusinessDataOperate() {
        return operate;
    }

    /**
     * The kind's own code renames (old code to new code) for the data.
     */
    protected Map<String, String> codeMapping(V businessDataDto, Map<String, Object> params) {
        return new HashMap<>();
    }

    @Override
    @SuppressWarnings("unchecked")
    public V businessDataHandle(V businessDataDto, Map<String, Object> params) {
        if (businessDataDto == null) {
            return null;
        }
        toApplication(businessDataDto, params);
        Map<String, String> codes = new HashMap<>();
        for (String mapName : new String[]{"actionIdMap", "dataStateCodeMap"}) {
            if (params.get(mapName) instanceof Map<?, ?> map) {
                map.forEach((k, v) -> codes.put(String.valueOf(k), String.valueOf(v)));
            }
        }
        codes.putAll(codeMapping(businessDataDto, params));
        codes.remove(null);
        if (!codes.isEmpty()) {
            // Every string value equal to an old code is renamed, wherever the data holds it.
            String json = JSON.toJSONString(businessDataDto);
            for (Map.Entry<String, String> code : codes.entrySet()) {
                json = json.replace("\"" + code.getKey() + "\"", "\"" + code.getValue() + "\"");
            }
            BeanUtil.copyProperties(JSON.parseObject(json, (Class<V>) businessDataDto.getClass()), businessDataDto);
        }
        return businessDataDto;
    }
}
