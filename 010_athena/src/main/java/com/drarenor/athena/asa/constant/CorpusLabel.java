/*
 * Maps corpus labels between their stored value and per-locale display names, in both directions.
 * Each lookup scans every constant and returns its input unchanged when none matches.
 */
package com.drarenor.athena.asa.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * Labels of corpus entries (value is stored), with their names per locale.
 */
public enum CorpusLabel {
    CORRECT("correct", "正确", "正確", "Correct"),
    INCORRECT("incorrect", "错误", "錯誤", "Incorrect");

    private final String value;
    private final String zhCn;
    private final String zhTw;
    private final String enUs;

    CorpusLabel(String value, String zhCn, String zhTw, String enUs) {
        this.value = value;
        this.zhCn = zhCn;
        this.zhTw = zhTw;
        this.enUs = enUs;
    }

    public String getValue() {
        return value;
    }

    private String name(String locale) {
        // zh_TW and en_US pick their own names; any other locale, null included, falls back to the
        // zh_CN name.
        return "zh_TW".equals(locale) ? zhTw : "en_US".equals(locale) ? enUs : zhCn;
    }

    /**
     * The label's name in a locale.
     */
    public static String getLabel(String value, String locale) {
        for (CorpusLabel label : values()) {
            if (label.value.equals(value)) {
                return label.name(locale);
            }
        }
        return value;
    }

    /**
     * Names come in constant order, CORRECT first, then INCORRECT.
     */
    public static List<String> getLabels(String locale) {
        List<String> labels = new ArrayList<>();
        for (CorpusLabel label : values()) {
            labels.add(label.name(locale));
        }
        return labels;
    }

    /**
     * The stored value of a label named in any locale.
     */
    public static String getValue(String name) {
        for (CorpusLabel label : values()) {
            // Chinese names and the value must match exactly, English ignores case. "CORRECT" or
            // "正確" both give "correct", and a null name matches nothing.
            if (name != null && (name.equals(label.zhCn) || name.equals(label.zhTw) || name.equalsIgnoreCase(label.enUs) || name.equals(label.value))) {
                return label.value;
            }
        }
        return name;
    }
}
