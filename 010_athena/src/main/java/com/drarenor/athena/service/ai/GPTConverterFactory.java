/*
 * Indexes every GPTConverter bean by its mode when Spring constructs the factory, and serves them
 * through a static lookup.
 */
package com.drarenor.athena.service.ai;

import com.drarenor.athena.ai.GPTConverter;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.enums.GPTModeEnum;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * The GPTConverter beans by mode.
 */
@Component
public class GPTConverterFactory {
    /**
     * Static, so getConverter finds converters only once the bean is built; two converters with
     * the same mode leave the one later in the list.
     */
    private static final Map<GPTModeEnum, GPTConverter> CONVERTERS = new EnumMap<>(GPTModeEnum.class);

    public GPTConverterFactory(List<GPTConverter> converters) {
        converters.forEach(converter -> CONVERTERS.put(converter.mode(), converter));
    }

    public static GPTConverter getConverter(GPTModeEnum mode) {
        GPTConverter converter = CONVERTERS.get(mode);
        // A mode with no converter, null included, ends in BusinessException rather than a null
        // return.
        if (converter == null) {
            throw new BusinessException("No converter for " + mode);
        }
        return converter;
    }
}
