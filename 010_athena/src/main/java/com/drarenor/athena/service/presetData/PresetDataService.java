package com.drarenor.athena.service.presetData;

import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.mongodb.domain.other.PresetData;

import java.util.List;
import java.util.Map;

public interface PresetDataService {

    PresetData getPresetDataObject(String key);

    /**
     * The system fields of a model-driven table (preset "modelDrivenFieldsConfig"); its primary key is named tableName + "_id".
     */
    List<ModelField> getModelDrivenFieldsConfig(String tableName);

    /**
     * The system fields of an API model (preset "apiModelDrivenFieldsConfig").
     */
    List<ModelField> getApiModelDrivenFieldsConfig();

    List<ModelField> getPreSetFieldsConfig(String key);

    Object getPresetDataObjByKeyAndTitle(String key, String title);

    Map<String, Object> getTitleMapPresetDataObjByKey(String key);
}
