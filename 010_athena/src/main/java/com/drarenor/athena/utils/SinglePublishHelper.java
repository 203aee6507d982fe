/*
 * Reads a compiled application export from a git clone directory into PageDesignData records.
 * Mongo documents are read per database and collection, and neo4j nodes per label folder. Each
 * record holds the file's text and its base name as key. Files are visited in name order for a
 * stable result, and deleteClonePath removes the directory afterward. Node statements are built by
 * the ApplicationService bean, looked up at call time.
 */
package com.drarenor.athena.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.config.AppContext;
import com.drarenor.athena.domain.pagedesign.PageDesignData;
import com.drarenor.athena.service.application.ApplicationService;

import cn.hutool.core.io.FileUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * A Spring singleton by default, so the three Lombok-accessed fields are shared by every caller of
 * the bean.
 */
@Data
@Slf4j
@Component
public class SinglePublishHelper {
    private List<PageDesignData> mongoData;
    private List<PageDesignData> neo4jData;
    private String nodeCypher;

    /**
     * The create statement of the node stored in the file (see ApplicationService.getNodeCypher);
     * the node's relation tables are added to relationTableMap.
     */
    public String getNodeCypher(File nodeFile, String application, String version, String labelPK, Map<JSONObject, JSONArray> relationTableMap) {
        // The bean is fetched from AppContext on each call, not injected.
        return AppContext.getBean(ApplicationService.class).getNodeCypher(nodeFile, application, version, labelPK, relationTableMap);
    }

    /**
     * The compiled mongo documents of the given databases and collections (entries dbName and collectionName,
     * a list), read from {@code <gitClonePath>/compiled/mongo/<db>/<collection>/<key>.json}.
     */
    public List<PageDesignData> getMongoData(String gitClonePath, List<HashMap<String, Object>> initMongoList) {
        List<PageDesignData> result = new ArrayList<>();
        for (HashMap<String, Object> param : initMongoList) {
            String dbName = String.valueOf(param.get("dbName"));
            // collectionName must hold a List, and a missing entry throws NullPointerException. A
            // missing dbName becomes the folder name "null".
            for (Object collection : (List<?>) param.get("collectionName")) {
                File directory = new File(gitClonePath + File.separator + "compiled" + File.separator + "mongo" + File.separator
                        + dbName + File.separator + collection);
                for (File file : jsonFiles(directory)) {
                    // pkValue is the file name without its extension: A01.json gives A01.
                    result.add(new PageDesignData().setDataType("mongo").setDbName(dbName).setCollectionName(String.valueOf(collection))
                            .setDataStr(FileUtil.readString(file, StandardCharsets.UTF_8)).setPkValue(FileUtil.mainName(file)));
                }
            }
        }
        return result;
    }

    /**
     * The compiled neo4j nodes of every label, read from {@code <gitClonePath>/compiled/neo4j/<label>/<key>.json}.
     */
    public List<PageDesignData> getNeo4jData(String gitClonePath, String application) {
        List<PageDesignData> result = new ArrayList<>();
        // listFiles returns null when the neo4j folder is missing or unreadable, which gives an
        // empty result.
        File[] labels = new File(gitClonePath + File.separator + "compiled" + File.separator + "neo4j").listFiles(File::isDirectory);
        if (labels == null) {
            return result;
        }
        for (File label : labels) {
            for (File file : jsonFiles(label)) {
                result.add(new PageDesignData().setDataType("neo4j").setCollectionName(label.getName())
                        .setDataStr(FileUtil.readString(file, StandardCharsets.UTF_8)).setPkValue(FileUtil.mainName(file)));
            }
        }
        return result;
    }

    private static List<File> jsonFiles(File directory) {
        File[] files = directory.listFiles(file -> file.isFile() && file.getName().endsWith(".json"));
        // A missing directory likewise gives an empty list. Sorting by name fixes the order, and
        // Stream.toList returns an unmodifiable list.
        return files == null ? new ArrayList<>() : Arrays.stream(files).sorted(Comparator.comparing(File::getName)).toList();
    }

    /**
     * Removes the temporary clone path and its content, after reading or after a failure. A
     * failed delete is only logged.
     */
    public void deleteClonePath(String gitClonePath) {
        File cloneDir = SafeFileUtils.createFile(gitClonePath);
        // FileUtil.del removes the directory with its contents and returns false on failure; the
        // error log names only the last path element.
        if (cloneDir.exists() && !FileUtil.del(cloneDir)) {
            log.error("Failed to delete file: {}", cloneDir.getName());
        }
    }
}
