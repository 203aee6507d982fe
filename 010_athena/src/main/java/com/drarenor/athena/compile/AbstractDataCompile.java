package com.drarenor.athena.compile;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.utils.SafeFileUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import lombok.extern.slf4j.Slf4j;

/**
 * Base of the designer data compilers. The designer data of an application lies as one JSON file per document
 * under {@code <gitClonePath>/<application>/<mongo|neo4j>/<db or label>/<collection>/<key>.json}; the compiled
 * documents are written to {@code <gitClonePath>/compiled/<mongo|neo4j>/<db or label>/<collection>/<key>.json},
 * the tree the application compile packs afterwards. Empty path parts are left out.
 */
@Slf4j
public abstract class AbstractDataCompile {

    private static final String JSON_SUFFIX = ".json";

    private static final String COMPILED = "compiled";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * All documents of one collection of the application.
     */
    protected List<JSONObject> parseMongoData(String gitFilePath, String application, String dataType, String database,
                                              String collection) {
        return readDirectory(joinPath(gitFilePath, application, dataType, database, collection)).stream()
                .map(JSON::parseObject).collect(Collectors.toList());
    }

    /**
     * All documents of a directory, bound to the given class.
     */
    protected <T> List<T> parseMongoData(Class<T> clazz, String directoryPath) {
        return readDirectory(directoryPath).stream().map(text -> JSON.parseObject(text, clazz)).collect(Collectors.toList());
    }

    /**
     * One document by its key, bound to the given class; null when there is no such document.
     */
    protected <T> T parseMongoData(Class<T> clazz, String basePath, String application, String dataType, String database,
                                   String collection, String key) {
        File file = new File(joinPath(basePath, application, dataType, database, collection, key) + JSON_SUFFIX);
        if (!file.isFile()) {
            return null;
        }
        return JSON.parseObject(FileUtil.readString(file, StandardCharsets.UTF_8), clazz);
    }

    /**
     * Writes one compiled document, replacing an earlier one with the same key.
     */
    protected void writeJSON(Object data, String compiledFilePath, String application, String dataType, String database,
                             String collection, Object key) {
        String filePath = joinPath(compiledFilePath, dataType, database, collection, String.valueOf(key)) + JSON_SUFFIX;
        File file = SafeFileUtils.createFile(filePath);
        FileUtil.writeString(JSON.toJSONString(data), file, StandardCharsets.UTF_8);
        log.debug("compiled {} data of {} to {}", dataType, application, filePath);
    }

    /**
     * Writes one compiled document of the application the compile is for, under its key; nothing without a document.
     */
    protected <T> void writeCompiled(CompileDto compileDto, T data, Function<T, Object> key, String dataType, String database,
                                     String collection) {
        if (data == null) {
            return;
        }
        writeJSON(data, compileDto.getGitClonePath() + File.separator + COMPILED, compileDto.getApplication(), dataType, database,
                collection, key.apply(data));
    }

    /**
     * The tenants a document is published to (its adpTenantList), without duplicates; empty when it is common.
     */
    protected List<String> getTenantIdList(Object data) {
        JSONObject jsonObject = toJSONObject(data);
        JSONArray adpTenantList = jsonObject.getJSONArray("adpTenantList");
        List<String> tenantIds = new ArrayList<>();
        if (CollUtil.isEmpty(adpTenantList)) {
            return tenantIds;
        }
        for (int i = 0; i < adpTenantList.size(); i++) {
            JSONObject tenant = adpTenantList.getJSONObject(i);
            String tenantId = tenant == null ? null : tenant.getString("tenantId");
            if (StrUtil.isNotBlank(tenantId) && !tenantIds.contains(tenantId)) {
                tenantIds.add(tenantId);
            }
        }
        return tenantIds;
    }

    /**
     * A copy of the document for one tenant: it carries that tenant id instead of the tenant list.
     */
    protected JSONObject pushIndividualCaseInfo(Object data, String tenantId) {
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(data));
        jsonObject.remove("adpTenantList");
        jsonObject.put("tenantId", tenantId);
        return jsonObject;
    }

    /**
     * Whether a mobile page holds a DSL with a layout.
     */
    protected boolean judgeHasMobileDsl(JSONObject page) throws JsonProcessingException {
        JsonNode layout = OBJECT_MAPPER.readTree(page.toJSONString()).path("layout");
        return layout.isArray() && !layout.isEmpty();
    }

    private static JSONObject toJSONObject(Object data) {
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        return JSON.parseObject(JSON.toJSONString(data));
    }

    private static String joinPath(String... parts) {
        return Arrays.stream(parts).filter(StrUtil::isNotEmpty).collect(Collectors.joining(File.separator));
    }

    private static List<String> readDirectory(String directoryPath) {
        File[] files = new File(directoryPath).listFiles(file -> file.isFile() && file.getName().endsWith(JSON_SUFFIX));
        if (files == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(files).sorted(Comparator.comparing(File::getName)).map(file -> {
            try {
                return FileUtil.readString(file, StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new BusinessException("读取文件数据失败:" + file.getPath());
            }
        }).collect(Collectors.toList());
    }
}
