package com.drarenor.athena.dto.action;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * One value in each supported locale. Setters return this, so a value can be built in one chain.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class MultiLanguageDTO<T> {
    private T zh_CN;
    private T zh_TW;
    private T en_US;

    /**
     * The values keyed by locale (zh_CN, zh_TW, en_US).
     */
    public Map<String, T> toMap() {
        return toMap(this);
    }

    /**
     * The values of the given DTO keyed by locale (zh_CN, zh_TW, en_US).
     */
    public static <V> Map<String, V> toMap(MultiLanguageDTO<V> dto) {
        Map<String, V> map = new HashMap<>();
        map.put("zh_CN", dto.getZh_CN());
        map.put("zh_TW", dto.getZh_TW());
        map.put("en_US", dto.getEn_US());
        return map;
    }

    /**
     * Takes the values of the locales (zh_CN, zh_TW, en_US) from the map; a null map leaves them.
     */
    public MultiLanguageDTO<T> fromMap(Map<String, ? extends T> map) {
        if (map != null) {
            this.zh_CN = map.get("zh_CN");
            this.zh_TW = map.get("zh_TW");
            this.en_US = map.get("en_US");
        }
        return this;
    }
}
