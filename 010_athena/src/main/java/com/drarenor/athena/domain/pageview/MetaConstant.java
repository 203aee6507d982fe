/*
 * Builds a new map of type to Multilingual title on each call, so a caller that changes one map
 * leaves later calls unaffected.
 */
package com.drarenor.athena.domain.pageview;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Default titles of page-view buttons and data filters, by type.
 */
public class MetaConstant {

    /**
     * Fills zh_CN, zh_TW and en_US in argument order, so swapping two arguments swaps the locales.
     */
    private static Multilingual title(String zhCn, String zhTw, String enUs) {
        Multilingual title = new Multilingual();
        title.setZh_CN(zhCn);
        title.setZh_TW(zhTw);
        title.setEn_US(enUs);
        return title;
    }

    public static class ButtonType {
        /**
         * Returns click, then open, since LinkedHashMap keeps insertion order.
         */
        public static Map<String, Multilingual> getDefaultTitleByType() {
            Map<String, Multilingual> titles = new LinkedHashMap<>();
            titles.put("click", title("点击时", "點擊時", "On click"));
            titles.put("open", title("打开时", "打開時", "On open"));
            return titles;
        }
    }

    public static class DataFilterType {
        /**
         * Returns all, then custom; a type not listed gets null from the map.
         */
        public static Map<String, Multilingual> getDefaultTitleByType() {
            Map<String, Multilingual> titles = new LinkedHashMap<>();
            titles.put("all", title("全部", "全部", "All"));
            titles.put("custom", title("自定义", "自定義", "Custom"));
            return titles;
        }
    }
}
