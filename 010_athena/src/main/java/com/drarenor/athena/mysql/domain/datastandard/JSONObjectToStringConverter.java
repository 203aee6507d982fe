package com.drarenor.athena.mysql.domain.datastandard;

import com.baomidou.mybatisplus.extension.handlers.FastjsonTypeHandler;

import java.lang.reflect.Field;

/**
 * Stores a JSON object as JSON text in a VARCHAR column and reads it back as the field's (generic) type.
 */
public class JSONObjectToStringConverter extends FastjsonTypeHandler {

    public JSONObjectToStringConverter(Class<?> type) {
        super(type);
    }

    public JSONObjectToStringConverter(Class<?> type, Field field) {
        super(type, field);
    }
}
