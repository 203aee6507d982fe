package com.drarenor.athena.service.presetData;

import com.drarenor.athena.mongodb.domain.other.PresetData;

public interface PresetDataService {

    PresetData getPresetDataObject(String key);
}
