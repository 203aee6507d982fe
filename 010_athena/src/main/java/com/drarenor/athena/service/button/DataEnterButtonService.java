package com.drarenor.athena.service.button;

import com.drarenor.athena.mongodb.domain.ButtonConfigData;
import com.drarenor.athena.mongodb.domain.other.PresetData;

import java.util.List;

/**
 * The buttons and initial page settings that design pages offer, kept as platform settings (presetData).
 */
public interface DataEnterButtonService {
    /** Every preset stored under the key (e.g. "SIGN-OFF_NODE", the buttons of a sign-off node). */
    List<PresetData> queryButtonsByKey(String key);

    /** The preset button every manually started task page has. */
    PresetData queryManuallyInitData();

    /** The initial page view (obj) a project's page view is completed from. */
    PresetData queryProjectInitData();

    /**
     * The buttons of a page of the pattern and category; withCommon adds those of the pattern that apply to every
     * category.
     */
    List<ButtonConfigData> selectData(String pattern, String category, boolean withCommon);
}
