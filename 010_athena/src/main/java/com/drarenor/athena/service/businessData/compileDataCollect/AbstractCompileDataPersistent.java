package com.drarenor.athena.service.businessData.compileDataCollect;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.service.businessData.AbstractBusinessDataOperate;

import java.io.File;
import java.util.Map;

/**
 * Collects business data of one kind for a compile and writes each one as JSON to
 * {param.localPath}/compileData/{folder}/{key}.json, where the compile packs it.
 */
public abstract class AbstractCompileDataPersistent<V extends BusinessDataDto> {

    public static final String LOCAL_PATH = "localPath";

    private final AbstractBusinessDataOperate<String, V> operate;
    private final String folder;

    protected AbstractCompileDataPersistent(AbstractBusinessDataOperate<String, V> operate, String folder) {
        this.operate = operate;
        this.folder = folder;
    }

    /**
     * Writes the data under the one key; nothing when there is none.
     */
    public void processOneDataNoReturn(Object pkValue, String application, Map<String, Object> param) {
        String key = String.valueOf(pkValue);
        V businessData = operate.doCollectOne(key, application);
        if (businessData != null) {
            FileUtil.writeUtf8String(JSON.toJSONString(businessData),
                    new File(String.valueOf(param.get(LOCAL_PATH)), "compileData" + File.separator + folder + File.separator + key + ".json"));
        }
    }

    /**
     * Writes the data of every key of the application.
     */
    public void paginateProcessDataNoReturn(String application, Map<String, Object> param) {
        for (String key : operate.findAllPrimaryKey(application)) {
            processOneDataNoReturn(key, application, param);
        }
    }
}
