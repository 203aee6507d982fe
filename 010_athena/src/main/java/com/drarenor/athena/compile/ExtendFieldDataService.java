package com.drarenor.athena.compile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.springframework.stereotype.Service;

/**
 * Merges the extend fields kept in the application's designer data (collection extendField) into a document
 * being compiled: each field of the document's scene whose primary key is the document's code sets its value
 * at its jsonPath, the way the extend-field write-back does on the stored documents.
 */
@Service
public class ExtendFieldDataService extends AbstractDataCompile {

    private static final String EXTEND_FIELD_COLLECTION = "extendField";

    public Object combineWithExtendFieldData(String primaryKey, String secondKey, String sceneCode, Object data,
                                             String application, String gitFilePath, String branch) {
        List<JSONObject> extendFields = queryExtendFields(gitFilePath, application);
        if (extendFields.isEmpty()) {
            return data;
        }
        JSONObject document = JSON.parseObject(JSON.toJSONString(data));
        for (JSONObject extendField : extendFields) {
            if (Objects.equals(primaryKey, extendField.getString("primaryKey"))
                    && Objects.equals(sceneCode, extendField.getString("sceneCode"))
                    && (secondKey == null || secondKey.equals(extendField.getString("secondKey")))
                    && !Objects.equals(1, extendField.getInteger("abandon"))) {
                JSONPath.set(document, extendField.getString("jsonPath"), extendField.get("value"));
            }
        }
        return document;
    }

    /**
     * The extendField documents of the application, whichever database folder holds them.
     */
    private List<JSONObject> queryExtendFields(String gitFilePath, String application) {
        List<JSONObject> extendFields = new ArrayList<>();
        File[] databases = new File(gitFilePath + File.separator + application + File.separator + "mongo").listFiles(File::isDirectory);
        if (databases == null) {
            return extendFields;
        }
        for (File database : databases) {
            extendFields.addAll(super.parseMongoData(gitFilePath, application, "mongo", database.getName(), EXTEND_FIELD_COLLECTION));
        }
        return extendFields;
    }
}
